package portfolio;

/**
 * The position of a contract in one account, with its summary values (acctid is the account).
 */
public class PositionItem extends AccountSummaryData {

    public PositionItem(AccountSummaryData data) {
        super(data);
    }

    public String getAccount() {
        return get("acctid");
    }

    /** What the exit strategy screen opens with: the allocation (account) that holds the position. */
    public String exitStrategyData() {
        return getAccount();
    }
}
