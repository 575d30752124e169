package ddmodel;

/**
 * A row of the direct debit lists: a request, a deposited check or an action the list offers.
 */
public abstract class AccountRelatedDataCallbackWrapper {
    public abstract CharSequence getTitle();

    /**
     * The second line, or null.
     */
    public abstract CharSequence getSubtitle();

    /**
     * The amount in the colours given (the positive one for the figure), or null for a row
     * without one.
     */
    public abstract CharSequence getAmountText(int positiveColor, int secondaryColor);

    /**
     * The row's details are being fetched.
     */
    public abstract boolean isUpdating();

    /**
     * The row may be swiped away.
     */
    public abstract boolean isDismissable();
}
