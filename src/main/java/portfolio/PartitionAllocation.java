package portfolio;

import java.util.List;

/**
 * The position of a contract held through one partition of an account, with its summary values
 * (see {@link AccountSummaryData}; acctid is the account, elig tells whether it can be traded, cpos is
 * the cash position and tr the total return).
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

    public String name() {
        return getName();
    }

    public String position() {
        return getPosition();
    }

    public String cashPosition() {
        return get("cpos");
    }

    public String dailyPnl() {
        return getDailyPnl();
    }

    public String dailyPnlRelative() {
        return getDailyPnlPerc();
    }

    public String unrealizedPnl() {
        return getUnrealizedPnl();
    }

    public String realizedPnl() {
        return getRealizedPnl();
    }

    public String marketValue() {
        return getMarketValue();
    }

    public String avgPrice() {
        return getAverageCost();
    }

    public String costBasis() {
        return getCostBasis();
    }

    public String totalReturn() {
        return get("tr");
    }

    public boolean isEligible() {
        String eligible = get("elig");
        return eligible == null || "1".equals(eligible) || "true".equalsIgnoreCase(eligible);
    }

    public static boolean isNotEmpty(List allocations) {
        return allocations != null && !allocations.isEmpty();
    }
}
