package atws.shared.account;

import account.Account;

/**
 * The row of the allocation tree that stands for an account whose entries are still to be fetched.
 */
public class AccountRelatedDataSubscription extends ExpandableAllocationBaseItem {
    public final Account account;
    public final int viewId;

    public AccountRelatedDataSubscription(Account account, int viewId, ExpandableAllocationDisplayMode displayMode) {
        super(false, 1, displayMode);
        this.account = account;
        this.viewId = viewId;
    }

    @Override
    public String getName() {
        return account.getName();
    }

    @Override
    public ExpandableAllocationItemType getItemType() {
        return ExpandableAllocationItemType.FETCH_DATA;
    }
}
