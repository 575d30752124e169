/*
 * Declares an empty abstract base type with no fields or methods.
 */
package app.base4;

public abstract class PortfolioBase {}
