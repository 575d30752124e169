/*
 * Empty final class that declares no fields or methods.
 */
package atws.activity.portfolio;

public final class PortfolioDefaults {
}
