package atws.shared.transactionhistory;

import android.content.Intent;

/**
 * Implemented by screens that host Transaction History as a leaf, so it can be reconfigured in place.
 */
public interface TransactionHistoryLeafListener {
    /**
     * Receives the new destination intent in place of starting another activity.
     */
    void reconfigure(Intent intent);
}
