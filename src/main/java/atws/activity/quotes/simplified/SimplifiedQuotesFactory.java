/*
 * Declares an empty final class with no fields or methods.
 */
package atws.activity.quotes.simplified;

public final class SimplifiedQuotesFactory {
}
