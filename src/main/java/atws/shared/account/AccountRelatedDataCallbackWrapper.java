/*
 * Child row of the expandable allocation tree: one account, the filter text it matched, a view id
 * and tags, named by the account's name. The super call passes false and 1 with the display mode,
 * as the fetch-data row does.
 */
package atws.shared.account;

import account.Account;

import java.util.List;

/**
 * A child row of the allocation tree: one account that matched the filter text.
 */
public class AccountRelatedDataCallbackWrapper extends ExpandableAllocationBaseItem {
    public final Account account;
    public final String textFilter;
    public final int viewId;
    public final List tags;

    public AccountRelatedDataCallbackWrapper(Account account, String textFilter, int viewId, ExpandableAllocationDisplayMode displayMode, List tags) {
        super(false, 1, displayMode);
        this.account = account;
        this.textFilter = textFilter;
        this.viewId = viewId;
        this.tags = tags;
    }

    @Override
    public String getName() {
        return account.getName();
    }

    @Override
    public ExpandableAllocationItemType getItemType() {
        // Always CHILD, which sets it apart from FETCH_DATA rows.
        return ExpandableAllocationItemType.CHILD;
    }
}
