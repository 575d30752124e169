/*
 * Abstract class declaring nothing; it can only be subclassed, never instantiated.
 */
package zalbevio;

public abstract class PortfolioContext {
}
