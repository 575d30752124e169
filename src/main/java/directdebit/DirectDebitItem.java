package directdebit;

import ddmodel.AccountRelatedDataCallbackWrapper;

/**
 * A row of the list of all direct debit requests, of one of the types below; the rows of type
 * ENROLL and MORE are actions (setting direct debit up, showing more rows).
 */
public class DirectDebitItem extends AccountRelatedDataCallbackWrapper {
    public static final int TYPE_REQUEST = 3;
    public static final int TYPE_ENROLL = 5;
    public static final int TYPE_MORE = 6;
    public static final int TYPE_CHECK = 9;

    private final int type;
    private final CharSequence title;

    public DirectDebitItem(int type, CharSequence title) {
        this.type = type;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public CharSequence getAmountText(int positiveColor, int secondaryColor) {
        return null;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    /**
     * The offer to set direct debit up may be swiped away.
     */
    @Override
    public boolean isDismissable() {
        return type == TYPE_ENROLL;
    }
}
