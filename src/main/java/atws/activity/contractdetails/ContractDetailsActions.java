package atws.activity.contractdetails;

import portfolio.AccountSummaryData;

/**
 * The actions a contract details screen offers on its contract: delivery intent, exchange of the
 * position, the book trader, roll, exercise and adding to watchlists.
 */
public interface ContractDetailsActions {
    void onDeliveryIntent();

    void onExchangePosition();

    void openAlraFen();

    void rollPosition();

    void exerciseOption();

    void addToWatchlists();

    /** Rebuilds the partition sections when the record's partition allocation changes. */
    void updatePartitionAllocations();

    CharSequence getContractTitle();

    /** Opens the order entry for the side; closePosition orders the close of the allocation's position. */
    void openOrderEntry(char side, boolean closePosition, AccountSummaryData allocation);

    /** Whether this screen is the app's default contract details screen. */
    boolean isDefaultActivity();
}
