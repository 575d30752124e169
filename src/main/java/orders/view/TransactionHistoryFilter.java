/*
 * Accepts or rejects transaction history page types; isExclusive defaults to false unless
 * overridden.
 */
package orders.view;

import atws.shared.transactionhistory.TransactionHistoryPageType;

public interface TransactionHistoryFilter {

    boolean accepts(final TransactionHistoryPageType pageType);

    default boolean isExclusive() {
        return false;
    }
}
