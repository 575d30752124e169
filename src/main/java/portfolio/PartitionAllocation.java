package portfolio;

import java.util.List;

/**
 * The position of a contract held through one partition of an account, with its summary values
 * (see {@link AccountSummaryData}; acctid is the account, elig tells whether it can be traded).
 */
public class PartitionAllocation extends AccountSummaryData {

    public PartitionAllocation(AccountSummaryData data) {
        super(data);
    }

    public String id() {
        return getPartitionId();
    }

    public String accountId() {
        return get("acctid");
    }

    public boolean isEligible() {
        String eligible = get("elig");
        return eligible == null || "1".equals(eligible) || "true".equalsIgnoreCase(eligible);
    }

    public static boolean isNotEmpty(List allocations) {
        return allocations != null && !allocations.isEmpty();
    }
}
