package atws.shared.account;

import account.Account;

import control.Control;

import java.util.List;

/**
 * What the account dialog asks of the screen that opens it: the accounts it may offer (by display
 * name; empty offers all), the account to show as chosen, whether a default account may be set,
 * and where the choice goes.
 */
public interface AccountSelectionCallbacks {

    void onRefresh();

    void onSelect(Account account);

    List getAccountList();

    /**
     * The account the session works with.
     */
    default Account getAccount() {
        return Control.getInstance().selectedAccount();
    }

    /**
     * Setting a default account needs a resolved primary default; without one it is off.
     */
    default boolean isAllocationEnabled() {
        return false;
    }
}
