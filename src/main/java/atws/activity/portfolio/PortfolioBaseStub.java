/*
 * Declares an empty abstract class with no fields or methods.
 */
package atws.activity.portfolio;

public abstract class PortfolioBaseStub {
}
