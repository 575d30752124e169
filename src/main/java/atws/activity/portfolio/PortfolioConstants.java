/*
 * Declares an empty final class with no members.
 */
package atws.activity.portfolio;

public final class PortfolioConstants {
}
