/*
 * Connects the account dialog's callback interface to one AccountSelectorItem. A pick from the
 * dialog is checked against the selector's adapter and then passed to the item. The list of names
 * comes from the owner's order rules. The current account and the allocation flag are read from
 * the default-account entry resolved for the host's response, and the interface's own defaults are
 * used when that value is absent.
 */
package atws.shared.activity.orders;

import account.Account;

import atws.shared.account.AccountSelectionCallbacks;
import atws.shared.app.DefaultAccountManager;

import java.util.List;
import java.util.function.Function;

import utils.CommonUtils2;
import utils.OptionalValue;

public class AccountSelectorCallbacks implements AccountSelectionCallbacks {

    public final AccountSelectorItem selectorItem;

    public AccountSelectorCallbacks(AccountSelectorItem selector) {
        selectorItem = selector;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onSelect(Account account) {
        // A null account gets position -1, so null is logged and never reaches the item.
        int pos = account != null ? selectorItem.getAdapter().getPosition(account) : -1;
        if (pos >= 0) {
            AccountSelectorItem.selectAccountFromSpinner(selectorItem, account);
        } else {
            CommonUtils2.logError(String.format("OrderParamItemAccount: failed to select %s sine not found in spinner model ", account));
        }
    }

    @Override
    public Account getAccount() {
        return (Account) getSettingsHolder().mapToValue((Function<DefaultAccountManager.DefaultAccount, Account>) DefaultAccountManager.DefaultAccount::getAccount).orElse(AccountSelectionCallbacks.super.getAccount());
    }

    @Override
    public List getAccountList() {
        return OrderUtils.getAccountDisplayNames(selectorItem.owner.getOrderRules());
    }

    @Override
    public boolean isAllocationEnabled() {
        return (Boolean) getSettingsHolder().mapToValue((Function<DefaultAccountManager.DefaultAccount, Boolean>) DefaultAccountManager.DefaultAccount::isPrimary).orElse(AccountSelectionCallbacks.super.isAllocationEnabled());
    }

    public final OptionalValue getSettingsHolder() {
        // Produces the resolved default-account entry wrapped in OptionalValue; getAccount and
        // isAllocationEnabled unwrap it with their fallbacks.
        return DefaultAccountManager.getInstance().mapToValue((Function<DefaultAccountManager, DefaultAccountManager.DefaultAccount>) m -> resolveSettingsAccount(m));
    }

    public final DefaultAccountManager.DefaultAccount resolveSettingsAccount(DefaultAccountManager m) {
        // The host's response is wrapped with ofNullable, so a missing response is passed as an
        // empty value rather than as null.
        return m.resolveAccount(OptionalValue.ofNullable(selectorItem.owner.getOrderEntryData().getHost2().getResponse()));
    }
}
