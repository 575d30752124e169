package atws.shared.activity.orders;

/**
 * Final, and adds nothing to BaseCurrencyViewModel.
 */
public final class OrderParamItemNone extends BaseCurrencyViewModel {
}
