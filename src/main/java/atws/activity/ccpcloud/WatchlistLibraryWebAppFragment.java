/*
 * Shows a watchlist or scanners library web page and mirrors its state in native UI: a tab strip,
 * toolbar header actions, a title and a yes/no confirmation dialog. The subscription is built from
 * the fragment's arguments, which hold the library tab and the open mode. It is told about tab
 * selections, confirmations, and results from the filter and watchlist screens. Calls from the
 * subscription come in through the post methods, which move the work onto the UI thread and do
 * nothing once the activity is gone. Tab items are kept so that each resume can clear the toolbar
 * and add them again.
 */
package atws.activity.ccpcloud;

import editfilter.ScannerFiltersLogic;
import app.quotes.QuotesSubscription;
import resources.StringResources;
import atws.contract.info.ScannerContent;
import app.logging.StringUtils;
import app.attrs.SubscriptionMgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import atws.activity.base.DefaultFlags;
import atws.activity.melneno.WebDrivenFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.tabs.TabLayout;

import control.AppType;

import java.util.List;

import org.json.JSONException;

import melneno.WebAppType;

public class WatchlistLibraryWebAppFragment<Su extends WatchlistLibraryWebAppSubscription> extends WebDrivenFragment<Su> implements ConfigMenuSupport {
  /**
   * The confirmation dialog last created for id 142; dismissDialog checks it before removing the
   * dialog.
   */
  public AlertDialog alertDialog;
  public TabLayout tabLayout;
  /**
   * Tab items last given to setupTabActions, kept so resume can add them again; clearTabItems sets
   * this to null.
   */
  public List tabItems;
  /**
   * Index restored from saved state. A value of -1 means there is no saved choice, so each item's
   * own selected flag decides.
   */
  public int selectedTabIndex = -1;
  /**
   * Whether the toolbar shows the menu icon rather than back; it is reapplied on each resume.
   */
  public boolean showMenuNavigation = true;

  /**
   * Not allowed in the impact app; otherwise the base rule applies.
   */
  @Override
  public boolean isDeviceAllowed() {
    if (AppType.impact()) {
      return false;
    } else {
      return super.isDeviceAllowed();
    }
  }

  /**
   * A null arguments bundle leaves the tab null and the open mode unset. When byCodeName returns
   * null, the subscription keeps its own mode.
   */
  @Override
  public WatchlistLibraryWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object ... params) {
    Bundle args = getArguments();
    WatchlistLibraryWebAppSubscription subscription = newSubscription(key);
    subscription.setTab(args != null ? (WatchlistToCcpStorageMgr.LibraryTab)args.getSerializable(WatchlistLibraryWebAppActivity.WATCHLIST_TAB) : null);
    WatchlistLibraryWebAppSubscription.ScreenOpenMode screenOpenMode = args != null ? WatchlistLibraryWebAppSubscription.ScreenOpenMode.byCodeName(args.getString(WatchlistLibraryWebAppActivity.WEBAPP_MODE)) : null;
    if (screenOpenMode != null) {
      subscription.setScreenOpenMode(screenOpenMode);
    }
    return subscription;
  }

  /**
   * The scanners fragment overrides this to return its own subscription type.
   */
  public WatchlistLibraryWebAppSubscription newSubscription(BaseSubscription.SubscriptionKey key) {
    return new WatchlistLibraryWebAppSubscription(key);
  }

  /**
   * In the impact app feedback stays shown; otherwise the base decides.
   */
  @Override
  public boolean isFeedbackHidden() {
    return AppType.impact() ? false : super.isFeedbackHidden();
  }

  /**
   * The menu is hidden in the impact app; otherwise the base decides.
   */
  @Override
  public boolean shouldShowMenu() {
    return AppType.impact() ? false : super.shouldShowMenu();
  }

  @Override
  public boolean isSearchVisible() {
    return false;
  }

  /**
   * The instance is retained across configuration changes, so the tab items, title and dialog
   * fields survive rotation.
   */
  @Override
  public void onCreateGuarded2(Bundle savedInstanceState) throws JSONException {
    super.onCreateGuarded2(savedInstanceState);
    setRetainInstance(true);
  }

  /**
   * Title set from the page; null falls back to getDefaultTitle.
   */
  public String customTitle;
  @Override
  public String getTitle() {
    return customTitle == null ? getDefaultTitle() : customTitle;
  }

  public String getDefaultTitle() {
    return StringResources.f(R.string.MANAGE_WATCHLISTS);
  }

  /**
   * Returns dialog for given identifier.
   *
   * @param id       unique dialog identifier.
   * @param bundle   Dialog params.
   * @param activity activity which initiates dialog creation.
   * @return Dialog for given identifier.
   */
  @Override
  public Dialog createDialog(int id, Bundle bundle, Activity activity) {
    Dialog result;
    // Dialog 142 is the confirmation dialog. It is kept in alertDialog and filled from the bundle;
    // other ids go to the base.
    if (id == 142) {
      AlertDialog newDialog = BaseUIUtil.createAlertDialogBuilder(activity).create();
      alertDialog = newDialog;
      setupConfirmDialog(newDialog, bundle);
      result = newDialog;
    } else {
      result = super.createDialog(id, bundle, activity);
    }
    return result;
  }

  /**
   * When dialog 142 is shown again, its text and buttons are rebuilt from the new bundle so they
   * match the current request.
   */
  @Override
  public boolean onDialogAction(int id, Dialog dialog, Bundle bundle) {
    boolean result;
    if (id != 142) {
      result = super.onDialogAction(id, dialog, bundle);
    } else {
      setupConfirmDialog((AlertDialog) dialog, bundle);
      result = true;
    }
    return result;
  }

  /**
   * The tabs of the layout, null when it has none.
   */
  public View getTabsView() {
    View content = getContentView();
    return content != null ? content.findViewById(R.id.tabs) : null;
  }

  /**
   * The tab listener is added only when the layout has tabs, and a saved tab index is restored for
   * populateTabs. A non-empty open message in the arguments is shown as a long toast each time the
   * view is created.
   */
  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = super.createContentView(inflater, container, savedInstanceState);
    if (getTabsView() != null) {
      tabLayout = result.findViewById(R.id.tabs);
      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
          ((WatchlistLibraryWebAppSubscription) WatchlistLibraryWebAppFragment.this.subscription()).selectTab((String)tab.getTag());
        }
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
      });
      if (savedInstanceState != null) {
        selectedTabIndex = savedInstanceState.getInt("selectedTab", -1);
      }
    }
    Bundle b = getArguments();
    String openMsg = null;
    if (b != null) {
      openMsg = b.getString("atws.activity.open.message");
    }
    if (StringUtils.isNotEmpty(openMsg)) {
      Toast.makeText(getActivity(), openMsg, Toast.LENGTH_LONG).show();
    }
    return result;
  }

  @Override
  public WebAppType getWebAppType() {
    return WebAppType.IServer;
  }

  /**
   * Adds one header action per toolbar; clicking it selects the tab with this tag. Nothing is
   * added without a toolbar helper.
   */
  public final void addHeaderAction(String title, String tag) {
    if (getToolbarHelper() != null) {
      @SuppressWarnings("unchecked")
      List<View> iconViews = getToolbarHelper().loadItems(R.layout.web_driven_header_action, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0, Gravity.END, null);
      for (View view : iconViews) {
        ((TextView) view).setText(title);
        view.setOnClickListener(v -> onHeaderActionClick(tag, v));
      }
    }
  }

  public final void onHeaderActionClick(String tag, View v) {
    selectTab(tag);
  }

  /**
   * Replaces the stored items and adds one header action per item in list order; each element is
   * cast to TabItem.
   */
  public final void setupTabActions(List list) {
    tabItems = list;
    for (Object object : list) {
      WatchlistLibraryWebAppSubscription.TabItem item = (WatchlistLibraryWebAppSubscription.TabItem) object;
      addHeaderAction(item.getTitle(), item.getTag());
    }
  }

  /**
   * More than two items give scrollable tabs, two or fewer fixed ones. A restored index overrides
   * each item's selected flag. Example: three items with selectedTabIndex 1 give a scrollable
   * strip with only the second tab selected. tabLayout must already be set.
   */
  public final void populateTabs(List list) {
    tabLayout.setTabMode(list.size() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
    int index = -1;
    for (Object object : list) {
      WatchlistLibraryWebAppSubscription.TabItem item = (WatchlistLibraryWebAppSubscription.TabItem) object;
      index++;
      TabLayout.Tab tab = tabLayout.newTab();
      tab.setText(item.getTitle());
      tab.setTag(item.getTag());
      boolean load = item.isSelected();
      if (selectedTabIndex > -1) {
        load = selectedTabIndex == index;
      }
      tabLayout.addTab(tab, load);
    }
    tabLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Removes dialog 142 only while it is showing.
   */
  public final void dismissDialog() {
    if (alertDialog != null && alertDialog.isShowing()) {
      getActivity().removeDialog(142);
    }
  }

  /**
   * true shows the default menu icon and false the back arrow; the value is stored so resume can
   * apply it again.
   */
  public final void setNavigationMenuMode(boolean menu) {
    this.showMenuNavigation = menu;
    if (getToolbarHelper() != null) {
      getToolbarHelper().setNavDrawable(showMenuNavigation ? TwsToolbar.defaultNavDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
    }
  }

  /**
   * Drops the stored items and clears the items of every toolbar.
   */
  public final void clearTabItems() {
    tabItems = null;
    if (getToolbarHelper() != null) {
      getToolbarHelper().clearToolbar();
    }
  }

  public final void removeTabs() {
    tabLayout.removeAllTabs();
    tabLayout.setVisibility(View.GONE);
  }

  /**
   * Both title setters push the resulting title to the header with index 0.
   */
  public final void resetTitle() {
    customTitle = null;
    if (getToolbarHelper() != null) {
      getToolbarHelper().setHeader(getTitle(), 0);
    }
  }

  public final void setCustomTitle(String title) {
    customTitle = title;
    if (getToolbarHelper() != null) {
      getToolbarHelper().setHeader(getTitle(), 0);
    }
  }

  /**
   * Sends the confirmation to the subscription, then removes dialog 142 if the activity still
   * exists.
   */
  public final void onConfirmed(String confirmText, String toast, Boolean isIsin, String requestID, DialogInterface dialogInterface, int i) {
    getSubscription().sendConfirmation(confirmText, toast, isIsin, requestID);
    Activity safeActivity = getActivity();
    if (safeActivity != null) {
      safeActivity.removeDialog(142);
    }
  }

  /**
   * No and cancel both go through confirmAndClose with the dialog's request id.
   */
  public final void onDialogNo(String requestID, DialogInterface dialogInterface, int i) {
    confirmAndClose(requestID);
  }

  public final void onDialogCancelled(String requestID, DialogInterface dialogInterface) {
    confirmAndClose(requestID);
  }

  /**
   * Passes the filter read from the result intent to the subscription.
   */
  public void handleIntentResult(Intent data) {
    ScannerContent selectedFilter = ScannerFiltersLogic.getFilterFromIntent(data);
    getSubscription().applyScannerContent(selectedFilter);
  }

  /**
   * Only RESULT_OK is handled. A modified watchlist refreshes the data and reloads the watchlist,
   * and a filter result is applied; other codes and results are ignored.
   */
  @Override
  public void onActivityResult2(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == ActivityRequestCodes.WATCHLIST_MODIFIED) {
         onQuotesModified();
      } else if (requestCode == ActivityRequestCodes.SCANNER_FILTER) {
        handleIntentResult(data);
      }
    }
  }

  /**
   * Resets the selection before sending the request id, then removes dialog 142 if the activity is
   * still present.
   */
  public final void confirmAndClose(String requestID) {
    WatchlistLibraryWebAppSubscription subs = getSubscription();
    subs.resetSelection();
    subs.sendRequest(requestID);
    Activity safeActivity = getActivity();
    if (safeActivity != null) {
      safeActivity.removeDialog(142);
    }
  }

  /**
   * Reads the message, ids and flags from the bundle and binds yes, no and cancel to them. The
   * handlers close over these values, so a rebuilt dialog acts on the latest bundle.
   */
  public void setupConfirmDialog(AlertDialog newDialog, Bundle bundle) {
    String confirmText = bundle.getString("confirm_text");
    String toast = bundle.getString("id");
    String isIsin = bundle.getString("name");
    Boolean readOnly = bundle.getBoolean("read_only");
    String requestID = bundle.getString("requestID");
    newDialog.setMessage(confirmText);
    newDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.YES), (dialogInterface, i) -> onConfirmed(toast, isIsin, readOnly, requestID, dialogInterface, i));
    newDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.NO), (dialogInterface, i) -> onDialogNo(requestID, dialogInterface, i));
    newDialog.setOnCancelListener(dialogInterface -> onDialogCancelled(requestID, dialogInterface));
  }

  @Override
  public int getLayoutResId() {
    return R.layout.watchlist_library;
  }

  // Lifecycle

  @Override
  public void onResumeGuarded() {
    // The title is set directly, while clearing, navigation mode and tab items are posted in that
    // order. The items are captured first because the posted clear sets the field to null.
    super.onResumeGuarded();
    if (getToolbarHelper() != null) {
      getToolbarHelper().setHeader(getTitle(), 0);
      List items = tabItems;
      postClearTabItems();
      postNavigationMode(showMenuNavigation);
      if (items != null) {
        postTabItems(items);
      }
    }
  }

  public void selectTab(String tag) {
    getSubscription().selectTab(tag);
  }

  /**
   * Saves the selected tab position for createContentView to restore; it is -1 when no tab is
   * selected.
   */
  @Override
  public void saveState(Bundle stateBundle) {
    super.saveState(stateBundle);
    if (tabLayout != null) {
      stateBundle.putInt("selectedTab", tabLayout.getSelectedTabPosition());
    }
  }

  public void refreshData() {
    getSubscription().refreshContent();
  }

  /**
   * Refreshes the library content and, when a watchlist subscription exists, reloads its pages.
   */
  public void onQuotesModified() {
    refreshData();
    QuotesSubscription watchlistSubs = SubscriptionMgr.getWatchlistSubscription();
    if (watchlistSubs != null) {
      watchlistSubs.reloadPagesInternal(false);
    }
  }

  @Override
  public String getSubscriptionName() {
    return "WatchlistLibraryWebAppFragment";
  }

  /**
   * Each post method runs its step on the UI thread and drops it when no activity is attached; the
   * tab-strip ones also need tabLayout.
   */
  public void postTabItems(List tabItems) {
    Activity activity = getSafeActivity();
    if (activity != null) {
      activity.runOnUiThread(() -> setupTabActions(tabItems));
    }
  }

  public void postPopulateTabs(List tabItems) {
    Activity activity = getSafeActivity();
    if (activity != null && tabLayout != null) {
      activity.runOnUiThread(() -> populateTabs(tabItems));
    }
  }

  public void postDismissDialog() {
    Activity activity = getSafeActivity();
    if (activity != null) {
      activity.runOnUiThread(this::dismissDialog);
    }
  }

  public void postCustomTitle(String title) {
    Activity activity = getSafeActivity();
    if (activity != null) {
      activity.runOnUiThread(() -> setCustomTitle(title));
    }
  }

  public void postResetTitle() {
    Activity activity = getSafeActivity();
    if (activity != null) {
      activity.runOnUiThread(this::resetTitle);
    }
  }

  public void postRemoveTabs() {
    Activity activity = getSafeActivity();
    if (activity != null && tabLayout != null) {
      activity.runOnUiThread(this::removeTabs);
    }
  }

  public void postClearTabItems() {
    Activity activity = getSafeActivity();
    if (activity != null) {
      activity.runOnUiThread(this::clearTabItems);
    }
  }

  public void postNavigationMode(boolean showMenuNavigation) {
    Activity activity = getSafeActivity();
    if (activity != null) {
      activity.runOnUiThread(() -> setNavigationMenuMode(showMenuNavigation));
    }
  }
}
