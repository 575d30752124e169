package account;

/**
 * The account, group or model that an order is allocated to, with its allocation method.
 */
public class AllocationTarget {
    private final Account account;
    private final AllocationMethods allocationMethod;

    public AllocationTarget(Account account, AllocationMethods allocationMethod) {
        this.account = account;
        this.allocationMethod = allocationMethod;
    }

    public AllocationMethods getAllocationMethod() {
        return allocationMethod;
    }

    public boolean isEnabled() {
        return account.isEnabled();
    }

    /** Orders can be allocated to it: enabled and not waiting for approval. */
    public boolean isActive() {
        return account.isEnabled() && !account.isPending();
    }
}
