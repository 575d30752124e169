package atws.shared.transactionhistory;

import atws.app.R;

import resources.StringResources;

/**
 * The state of a money transaction (a deposit, withdrawal or transfer) as the server reports it.
 * The icon colour is the theme attribute its status icon is drawn with.
 */
public enum TransactionStatus {
    PENDING("Pending", R.string.transaction_pending, R.attr.impact_neutral, R.drawable.ic_orders_pending_cropped),
    CONFIRMED("Confirmed", R.string.transaction_confirmed, R.attr.impact_positive, R.drawable.ic_check_circle),
    PROCESSED("Processed", R.string.transaction_processed, R.attr.impact_positive, R.drawable.ic_check_circle),
    REJECTED("Rejected", R.string.transaction_rejected, R.attr.impact_negative, R.drawable.ic_cancel),
    CANCELLED("Cancelled", R.string.CANCELED, R.attr.impact_neutral, R.drawable.ic_orders_cancelled_cropped);

    private final String m_code;
    private final int m_nameRes;
    private final int m_iconColor;
    private final int m_iconResource;

    TransactionStatus(String code, int nameRes, int iconColor, int iconResource) {
        m_code = code;
        m_nameRes = nameRes;
        m_iconColor = iconColor;
        m_iconResource = iconResource;
    }

    public String getCode() {
        return m_code;
    }

    public int getIconColor() {
        return m_iconColor;
    }

    public int getIconResource() {
        return m_iconResource;
    }

    public String getDisplayName() {
        return StringResources.getString(m_nameRes);
    }

    /** The status of this code (any case, first letter or whole word); null when unknown. */
    public static TransactionStatus fromCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        String c = code.trim();
        for (TransactionStatus s : values()) {
            if (s.m_code.equalsIgnoreCase(c) || s.name().equalsIgnoreCase(c)) {
                return s;
            }
        }
        if (c.length() == 1) {
            for (TransactionStatus s : values()) {
                if (s.m_code.regionMatches(true, 0, c, 0, 1)) {
                    return s;
                }
            }
        }
        return null;
    }

    public static TransactionStatus fromString(String text) {
        return fromCode(text);
    }
}
