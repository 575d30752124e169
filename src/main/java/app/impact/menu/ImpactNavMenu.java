/*
 * Builds and keeps current the IMPACT navigation drawer. createMenuItems assembles an ordered
 * list: the log-out group, the account summary, optional complete-application, excess-liquidity
 * and carbon-offsets items, then entries looked up by key in the ImpactMenuFactory map. onShow
 * starts accountListener, which posts account values to the UI thread through updateAccount. When
 * carbon offsets are allowed, onShow also registers sessionListener and requests offsets, and
 * tokenCallback pushes each result into carbonOffsetsItem. onHide stops and unregisters both
 * listeners, and a summary-contract update stores selectedAccount and calls refresh to toggle the
 * toolbar account selector.
 */
package app.impact.menu;

import account.Account;
import account.AccountAnnotateData;
import account.AccountDataManager;
import account.AccountFilter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.BaseNavMenu;
import atws.activity.navmenu.CompleteApplicationMenuItem;
import atws.activity.navmenu.ExcessLiquidityMenuItem;
import atws.activity.navmenu.NavMenuGroupItem;
import atws.activity.navmenu.NavMenuItem;
import atws.activity.navmenu.NavMenuItem2;
import atws.app.R;
import atws.shared.ui.LastItemSpacingDecoration;
import atws.shared.ui.TwsToolbar;

import carbon.CarbonOffsets;
import carbon.offsets.OffsetAmount;

import app.contracts.ComboContract;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import utils.StringCallback;

/**
 * The Navigation Menu Drawer for IMPACT portal.
 */

public class ImpactNavMenu extends BaseNavMenu {

  /**
   * Created lazily by createMenuItems and reused across rebuilds, so fields applied by
   * updateAccount survive a menu refresh; it must exist before updateAccount runs.
   */
  public AccountSummaryItem sectionItem;
  /**
   * Listens for the contract ids in AccountSummaryItem.conidExes and forwards each update to
   * onAccountUpdate, which drops baseCurrency. It runs only between onShow and onHide.
   */
  public final AccountDataManager.Listener accountListener = new AccountDataManager.Listener(AccountSummaryItem.conidExes,
          (contract, displayAccNum, displayValue, baseCurrency, accountAnnotateData) ->
          onAccountUpdate(contract, displayAccNum, displayValue, baseCurrency, accountAnnotateData));

  /**
   * Set only by summary-contract updates; while it is null, hasMultipleAccounts is false.
   */
  public AccountAnnotateData selectedAccount;
  /**
   * Registered with Control only while the menu is shown and carbon offsets are allowed; each
   * change of selected account clears the shown amount and reloads it.
   */
  public final AccountFilter sessionListener = selected -> onSessionChanged(selected);
  /**
   * Receives carbon offset responses; both paths switch to the UI thread because they change a
   * menu item and notify the adapter. The result is cast to OffsetAmount, so the request must
   * deliver that type.
   */
  public final StringCallback tokenCallback = new StringCallback() {
    @Override
    public void onError(String message) {
      activity.runOnUiThread(this::clearAmount);
    }

    @Override
    public void onResult(Object result) {
      OffsetAmount offsetAmount = (OffsetAmount) result;
      activity.runOnUiThread(() -> applyAmount(offsetAmount));
    }

    // The null check covers a response arriving after createMenuItems has dropped the carbon item
    // because the factory map lacked its entry.
    public final void applyAmount(OffsetAmount offsetAmount) {
      if (carbonOffsetsItem != null) {
        carbonOffsetsItem.setOffsetsData(offsetAmount);
        notifyItemChanged(carbonOffsetsItem);
      }
    }

    public final void clearAmount() {
      if (carbonOffsetsItem != null) {
        carbonOffsetsItem.setOffsetsData(null);
        notifyItemChanged(carbonOffsetsItem);
      }
    }
  };

  /**
   * Null whenever the last createMenuItems found no CARBON_OFFSETS_ID entry.
   */
  public CarbonOffsetsMenuItem carbonOffsetsItem;

  public ImpactNavMenu(View view, BaseActivity parentActivity) {
    super(view, parentActivity);
  }

  /**
   * Clears the old account's figure before the new request, so the previous amount is not shown
   * while the response is pending.
   */
  private void onSessionChanged(Account selected) {
    if (carbonOffsetsItem != null) {
      carbonOffsetsItem.setOffsetsData(null);
      notifyItemChanged(carbonOffsetsItem);
    }
    loadCarbonOffsets();
  }

  @Override
  public void subscribeUpdates() {
  }

  @Override
  public void unsubscribeUpdates() {
  }

  /**
   * Account updates may arrive off the UI thread, so the menu change is posted to it.
   */
  private void onAccountUpdate(final ComboContract contract, final String displayAccNum, final String displayValue, final String baseCurrency, final AccountAnnotateData accountAnnotateData) {
    activity.runOnUiThread(() -> updateAccount(contract, displayAccNum, displayValue, accountAnnotateData));
  }

  @Override
  public void onShow() {
    super.onShow();
    // Account data flows even when carbon offsets are disabled; only the session listener and the
    // offsets request are gated.
    accountListener.start();
    if (AllowedFeatures.isImpactCarbonOffsetsAllowed()) {
      Control.getInstance().addAccountListener(sessionListener);
      loadCarbonOffsets();
    }
  }

  @Override
  public void onHide() {
    super.onHide();
    accountListener.stop();
    Control.getInstance().removeAccountListener(sessionListener);
  }

  @Override
  public void onMenuRefresh() {

  }

  @Override
  public int getLayoutId() {
    return R.layout.impact_drawer_layout;
  }

  @Override
  public List createMenuItems(Activity ctx, boolean showLorvaVia) {

    if (sectionItem == null) {
      sectionItem = new AccountSummaryItem();
    }

    // Map of the available entries keyed by id strings; a key missing from it means that entry is
    // not offered.
    Map basicItemsMap = ImpactMenuFactory.INSTANCE.getMenuItems(ctx, showLorvaVia);

    List items = new ArrayList();
    // The order of the adds below is the order shown in the drawer.
    items.add(new NavMenuGroupItem(NavMenuItem.Type.LOG_OUT, null));
    items.add(sectionItem);

    if ((Control.getInstance().getAuthStore().isApplicationIncomplete()) && (AllowedFeatures.isCompleteApplicationAllowed())) {
      items.add(new CompleteApplicationMenuItem());
    }

    // For example, a selectedAccount reporting 3 accounts adds the excess-liquidity item; 1
    // account, or no update yet, leaves it out.
    if (hasMultipleAccounts()) {
      items.add(new ExcessLiquidityMenuItem(selectedAccount));
    }

    MenuItemBasicHolder carbonOffsets = (MenuItemBasicHolder) basicItemsMap.get("CARBON_OFFSETS_ID");
    if (carbonOffsets != null) {
      // The existing instance is kept so offsets data already loaded survives a rebuild; when the
      // entry disappears the field is nulled so tokenCallback skips updates.
      if (carbonOffsetsItem == null) {
        carbonOffsetsItem = new CarbonOffsetsMenuItem(carbonOffsets);
      }
      items.add(carbonOffsetsItem);
    } else {
      carbonOffsetsItem = null;
    }

    addPendingTasksItem(basicItemsMap, items, "PENDING_PORTAL_TASKS");

    addBasicItem(basicItemsMap, items, "INTERACTIVE_ADVISORS_ID");
    addBasicItem(basicItemsMap, items, "ACCOUNT");
    addBasicItem(basicItemsMap, items, "TRANSACTION_HISTORY");
    addBasicItem(basicItemsMap, items, "HELP");
    addBasicItem(basicItemsMap, items, "LEGAL_ID");
    addBasicItem(basicItemsMap, items, "CONFIG");
    addBasicItem(basicItemsMap, items, "STATEMENTS_AND_TAX");
    addBasicItem(basicItemsMap, items, "FEEDBACK");
    addItemWithType(basicItemsMap, items, "LORVAVIA_TWO_FACTOR", NavMenuItem.Type.TWO_FACTOR_IMPACT);
    addFriendReferralItem(basicItemsMap, items, "FRIEND_REFERRAL");
    addItemWithType(basicItemsMap, items, "FOOTNOTE", NavMenuItem.Type.FOOTNOTE);
    return items;
  }

  @Override
  public void onRecyclerViewReady(Context ctx, RecyclerView rv) {
    rv.addItemDecoration(new LastItemSpacingDecoration(ctx, R.dimen.nav_m));
  }

  @Override
  public boolean addPendingTasksItem(Map basicItemsMap, List items, String mapKey) {
    // Wraps the entry in a group item with the IMPACT pending-tasks type; returns true only when
    // the map held the key.
    NavMenuItem2 item = (NavMenuItem2) basicItemsMap.get(mapKey);
    if (item != null) {
      items.add(new NavMenuGroupItem(NavMenuItem.Type.PENDING_TASKS_OPEN_URL_IMPACT, item));
      return true;
    }
    return false;
  }

  /**
   * Called on the UI thread. Every contract updates the summary item, but only the summary
   * contract replaces selectedAccount.
   */
  public final void updateAccount(ComboContract contract, String displayAccNum, String displayValue, AccountAnnotateData accountAnnotateData) {
    sectionItem.applyField(contract, displayAccNum, displayValue, accountAnnotateData);
    notifyItemChanged(sectionItem);

    // Only the summary contract sets the selected account. refresh() casts activity to
    // BaseActivity, which is why the instanceof check is needed.
    if ((contract.getConId() == AccountDataManager.SUMMARY_CONTRACT.getConId()) && (activity instanceof BaseActivity)) {
      selectedAccount = accountAnnotateData;
      refresh();
    }
  }

  /**
   * Requests offsets for the current calendar year of the selected account; with no account
   * selected no request is made and the item keeps its data.
   */
  public final void loadCarbonOffsets() {
    Account account = Control.getInstance().getSelectedAccount();
    if (account != null) {
      CarbonOffsets.Companion.requestOffsets(activity, account.getAccountId(), Calendar.getInstance().get(Calendar.YEAR), tokenCallback);
    }
  }

  /**
   * For example, getAccountCount() of 2 gives true, while 1 or a null selectedAccount gives false.
   */
  public final boolean hasMultipleAccounts() {
    return (selectedAccount != null && selectedAccount.getAccountCount() > 1);
  }

  /**
   * Skips silently when the map has no entry for mapKey.
   */
  public final void addFriendReferralItem(Map basicItemsMap, List items, String mapKey) {
    NavMenuItem2 item = (NavMenuItem2) basicItemsMap.get(mapKey);
    if (item != null) {
      items.add(new NavMenuGroupItem(NavMenuItem.Type.IMPACT_FRIEND_REFERRAL, item));
    }
  }

  @Override
  public void refresh() {
    super.refresh();
    // activity must be a BaseActivity here; anything else throws ClassCastException.
    BaseActivity baseActivity = (BaseActivity) activity;
    // Each toolbar shows the account selector only for multiple accounts, and toolbar icons are
    // refreshed once per toolbar.
    for (TwsToolbar toolbar : baseActivity.getToolbars()) {
      toolbar.showAccountSelector(hasMultipleAccounts());
      BaseActivity.refreshToolbarIcons(baseActivity);
    }
  }
}
