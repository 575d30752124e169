package portfolio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The summary values of a contract's position across the partitions of the account: the total and
 * one entry per partition.
 */
public class AccountRelatedDataListener {
    private final AccountSummaryData total;
    private final List<AccountSummaryData> partitions;

    public AccountRelatedDataListener(AccountSummaryData total, List<AccountSummaryData> partitions) {
        this.total = total;
        this.partitions = Collections.unmodifiableList(new ArrayList<>(partitions));
    }

    public AccountSummaryData getTotal() {
        return total;
    }

    public List<AccountSummaryData> getPartitions() {
        return partitions;
    }
}
