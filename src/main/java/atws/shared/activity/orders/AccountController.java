/*
 * Binds the order-entry account spinner to an AccountChoicerPanel. create builds and attaches the
 * panel, then wraps it in this controller. applyRecord resolves a record to an Account. Every
 * value then goes through setAccount, which updates the spinner base and the choicer view together
 * and rebuilds the view's adapter. Accounts are shown by account number, and parsing accepts
 * either the number or an alias.
 */
package atws.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import app.alert.AlertInfo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.component.AccountChoicerView;

import java.util.ArrayList;
import java.util.List;

import orders.OrderData;

import app.resources.LayoutIds;
import app.resources.ViewIds;

public class AccountController extends SpinnerOrderParam {

  public final AccountChoicerPanel accountChoicer;

  public AccountController(Activity context, ArrayList listeners,
          View r, int valueViewId, int paramNameId, OrderParamItem.OrderParamListener listener,
          AccountChoicerPanel accountChoicer) {
    super(context, listeners, r, valueViewId, paramNameId, listener);
    this.accountChoicer = accountChoicer;
  }

  @Override
  public void applyRecord(Object record) {
    // Order records supply the allocation name and alert records the account id; any other record
    // type leaves allocation null, so the current selection is kept.
    Object allocation = null;
    if (record instanceof OrderData) {
      allocation = ((OrderData) record).getAllocationName();
    } else if (record instanceof AlertInfo) {
      allocation = ((AlertInfo) record).getAccountId();
    }

    if (allocation instanceof Account) {
      setAccount((Account) allocation);
    } else if (allocation != null) {
      String value = allocation.toString();
      // Text is first matched against the spinner items by number or alias, and only on a miss
      // looked up by name in the allocation data; a failed lookup still passes null on to
      // setAccount.
      Account account = parseValue(value);
      if (account == null) {
        account = AllocationDataHolder.findAccount(value, AllocationDetailsHolder.SearchBy.NAME);
      }
      setAccount(account);
    }
  }

  @Override
  public SpinnerOrderParam.ItemAdapter createAdapter(Activity context, List objects) {
    AccountDropDownAdapter adapter = new AccountDropDownAdapter(this, context, LayoutIds.spinnerItem, ViewIds.accountItemText, objects, context);
    adapter.setDropDownViewResource(LayoutIds.spinnerDropDownItem);
    return adapter;
  }

  @Override
  public String formatValue(Object value) {
    return formatAccount((Account) value);
  }

  @Override
  public Account parseValue(String valueText) {
    // Linear scan in item order: the first account whose number, or non-null alias, equals the
    // text wins, so duplicates resolve to the earlier item.
    for (Account acct : (List<Account>) getItems()) {
      String alias = acct.getAlias();
      if (acct.getAccountNumber().equals(valueText) || (alias != null && alias.equals(valueText))) {
        return acct;
      }
    }
    return null;
  }

  public String formatAccount(Account account) {
    return account.getAccountNumber();
  }

  @Override
  public void setValue(Object value) {
    setAccount((Account) value);
  }

  /**
   * Sets the spinner value and mirrors it on the root view, which must be an AccountChoicerView or
   * the cast throws.
   */
  public void setAccount(Account acct) {
    super.setValue(acct);
    ((AccountChoicerView) getRootView()).setSelectedAccount(acct);
    ((AccountChoicerView) getRootView()).rebuildAdapter();
  }

  @Override
  public void setEnabled2(boolean enable) {
    super.setEnabled2(enable);
    // Enabling refreshes the whole panel; disabling only recomputes whether the choicer view is
    // shown.
    if (enable) {
      accountChoicer.refresh();
    } else {
      AccountChoicerPanel.updateVisibility(accountChoicer.getAccountChoicerView());
    }
  }

  public static AccountController create(Activity activity, ArrayList listeners, ViewGroup root, boolean hasNoAccountContainer) {
    AccountChoicerPanel accountChoicer = AccountChoicerPanel.createWithOptions(activity, LayoutIds.ORDER_ENTRY, hasNoAccountContainer, true, null, false);
    AccountChoicerView account = accountChoicer.getAccountChoicerView();
    // The choicer is configured before rebuildAdapter so the rebuilt list already has its
    // preselection, no all-accounts entry and no automatic first pick.
    account.selectAccountById(20L);
    account.setAllowAllAccounts(false);
    account.setAutoSelectFirst(false);
    account.rebuildAdapter();
    accountChoicer.addTo(root);
    // The controller reads its value and title views from the same root that now holds the choicer
    // panel.
    return new AccountController(activity, listeners, root, ViewIds.accountValue, ViewIds.accountTitle, OrderParamItem.OrderParamListener.NO_OP, accountChoicer);
  }
}
