package atws.activity.contractdetails;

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
}
