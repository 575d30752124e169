/*
 * Abstract class with no members, usable only as a type to extend.
 */
package zalbevio;

public abstract class PortfolioBase2 {
}
