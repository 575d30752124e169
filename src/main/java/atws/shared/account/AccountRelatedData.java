package atws.shared.account;

import account.Account;

import control.Control;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the account chooser and what it tells its listener.
 */
public final class AccountRelatedData {

    private AccountRelatedData() {
    }

    public interface Listener {
        void onAccountClicked(AccountItem item);
    }

    /**
     * One row for each entry the chooser offers in that place; groups and models come in when the
     * caller names account groups.
     */
    public static List<AccountItem> createAccountAllocationGroupList(List<?> accountGroups, ExpandableAllocationDisplayMode mode) {
        List<AccountItem> items = new ArrayList<>();
        for (Account account : Control.getInstance().getAllocationHolder().getEntries(mode, accountGroups)) {
            items.add(new AccountItem(account));
        }
        return items;
    }
}
