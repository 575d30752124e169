/*
 * Declares a final, empty subclass of BaseCurrencyViewModel that adds nothing.
 */
package atws.shared.activity.orders;

public final class OrderTypeDropDownStub extends BaseCurrencyViewModel {
}
