package app.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import atws.shared.web.WebAppParams;

/** Provides activity classes and intents */
public interface ActivityClassProvider {

  /**
   * The screen the app opens after startup: the login screen while no session is active, the main
   * container once logged in.
   */
  Class getMainActivityClass();

  Class getUserClass();

  Class getChartClass();

  Class getLoginClass();

  Class getBlotterClass();

  Class getVoteClass();

  Class getLanguageClass();

  Class getUpgradeClass();

  Class getDocumentsClass();

  Class getEventsClass();

  Class getLinkClass();

  Class getVideoClass();

  Class getZoneClass();

  Class getBrowserClass();

  Class getQueryClass();

  Class getTransferClass();

  Class getFeedClass();

  Class getFundClass();

  Class getExecutionClass();

  Class getMarginClass();

  Intent createHelpIntent(Context ctx);

  Intent createSearchIntent(Context ctx, String quoteId, String token, String recordId, String currency);

  Intent createYieldIntent(Context ctx);

  Intent createDeepLinkIntent(Context ctx, Uri uri);

  Intent createLogoutIntent(Context ctx);

  /**
   * The page offered at startup and in the menus under FRIEND_REFERRAL: the friend-referral screen
   * (createHelpIntent), and the impact one (createLogoutIntent).
   */
  default Intent createAllocationIntent(Context ctx) {
    return createHelpIntent(ctx);
  }

  default Intent createImpactAllocationIntent(Context ctx) {
    return createLogoutIntent(ctx);
  }

  /**
   * Takes an Activity rather than a Context, unlike the other intent builders here.
   */
  Intent createUriIntent(Activity ctx, Uri uri);

  Class getAlraFenModifyOrderActivityClass();

  Class getOrderEditFragmentClass();

  Class getBrokerClass();

  Class getInsiderClass();

  Class getForumClass();

  Class getAlerts2ListActivityClass();

  Class getInternetClass();

  Class getBarchartClass();

  Class getTransactionHistoryActivityClass();

  Class getAlraFenOrderEntryActivityClass();

  Class getCloseAllPositionsActivityClass();

  Class getHomepageFragmentClass();

  Class getWatchlistSelectorFragmentClass();

  Class getAccountActivityClass();

  Class getLaunchpadClass();

  Class getBalancesWebAppActivityClass();

  Class getPostTradeExperienceActivityClass();

  Class getManageDevicesActivityClass();

  Class getNewsFragmentClass();

  Class getDripClass();

  Class getMarketsWebAppContainerFragmentClass();

  Class getIbBotActivityClass();

  Intent createNewsIntent(Context context, WebAppParams params);

  Class getMarketsWebAppActivityClass();

  Class getSwapHoldingsActivityClass();

  Class getPortfolioContainerActivityClass();

  Class getContractDetailsActivityClass(boolean preferV4);

  Class getLoginActivityClass();

  Class getNotificationActivityClass();

  Class getFaqWebAppActivityClass();

  Class getFinanceClass();

  Class getQuotesActivityClass();

  Class getTaxOptimizerWebAppActivityClass();

  // The same classes under the names the callers use.

  /** The screen a collapse returns to: the main screen. */
  default Class getHomeClass() {
    return getMainActivityClass();
  }

  /** The default screen of the root container: the watchlists. */
  default Class getDepositClass() {
    return getWatchlistSelectorFragmentClass();
  }

  /** The portfolio screen that opens a portfolio page. */
  default Class getIndexClass() {
    return getPortfolioContainerActivityClass();
  }

  /** The screen that RoRwSwitchLogic starts: the login for full access while the session is read-only. */
  default Class getStartActivityClass() {
    return control.Control.getInstance().isReadOnly() ? getLoginClass() : getMainActivityClass();
  }

  default Class getRootClass() {
    return getMainActivityClass();
  }

  default Class getContractDetailsActivityClass() {
    return getContractDetailsActivityClass(false);
  }

  default Class<? extends Activity> getContractDetailsActivity() {
    return getContractDetailsActivityClass(false);
  }

  default Class getContractDetailsActivity(boolean preferV4) {
    return getContractDetailsActivityClass(preferV4);
  }

  default Class getDetailsActivity(boolean preferV4) {
    return getContractDetailsActivityClass(preferV4);
  }

  default Class getContractDetailsClass() {
    return getContractDetailsActivityClass(false);
  }

  default Class getContractDetailsClass(boolean preferV4) {
    return getContractDetailsActivityClass(preferV4);
  }

  default Class activityClass(boolean preferV4) {
    return getContractDetailsActivityClass(preferV4);
  }

  /** The screen that shows a held contract's data: its contract details. */
  default Class getPersistentStore() {
    return getContractDetailsActivityClass(false);
  }

  /** The order entry screen. */
  default Class<? extends Activity> getOrderEditActivity() {
    return getBrokerClass();
  }

  default Class getOrderEditActivityClass() {
    return getBrokerClass();
  }

  /** The screen a previewed order opens once submitted: the post-trade screen, given the order's id. */
  default Class getPreviewActivityClass() {
    return getPostTradeExperienceActivityClass();
  }

  default Class activityClass() {
    return getBrokerClass();
  }

  /** The transaction history screen, as a fragment of the root container. */
  default Class getActivityClass() {
    return getBrowserClass();
  }

  default Class getTransactionHistoryActivity() {
    return getBrowserClass();
  }

  default Class getOptionExerciseListActivity() {
    return getForumClass();
  }

  default Class homepageClass() {
    return getHomepageFragmentClass();
  }

  default Class homeFragmentClass() {
    return getHomepageFragmentClass();
  }

  default Class portfolioClass() {
    return getEventsClass();
  }

  default Class alertActivityClass() {
    return getChartClass();
  }

  default Class getAlertActivityClass() {
    return getChartClass();
  }

  default Class alertsActivityClass() {
    return getAlerts2ListActivityClass();
  }

  default Class alertsActivity() {
    return getAlerts2ListActivityClass();
  }

  default Class manageDevicesActivityClass() {
    return getManageDevicesActivityClass();
  }

  default Class carbonOffsetActivityClass() {
    return getZoneClass();
  }

  default Class watchlistActivity() {
    return getQuotesActivityClass();
  }

  default Class marketsActivity() {
    return getMarketsWebAppActivityClass();
  }

  default Class optionPositionsActivity() {
    return getDocumentsClass();
  }

  default Class swapSearchActivity() {
    return getSwapHoldingsActivityClass();
  }

  default Class targetSearchActivity() {
    return getInternetClass();
  }

  default Class<? extends Activity> optionsActivity() {
    return AppFacade.getOptionsNavigator().getOptionsClass();
  }

  default Class<? extends Activity> optionsWizardActivity() {
    return AppFacade.getOptionsNavigator().getOptionsDetailClass();
  }

  default Class<? extends Activity> getAlraFenActivity() {
    return getBarchartClass();
  }

  default Class<? extends Activity> getTaxOptimizerWebActivity() {
    return getTaxOptimizerWebAppActivityClass();
  }

  default Class<? extends Activity> getCalendarActivity() {
    return getInsiderClass();
  }

  default Class getFyiActivity() {
    return getNotificationActivityClass();
  }

  default Class getWebAppActivityClass() {
    return getFaqWebAppActivityClass();
  }

  /** The login screen of this app type. */
  default Class getLoginActivity() {
    return getBlotterClass();
  }

  default Intent createLoginIntent(Context context) {
    return new Intent(context, getBlotterClass());
  }

  default Intent createIntent(Activity activity, Uri uri) {
    return createUriIntent(activity, uri);
  }

  default Intent createSessionIdIntent(Context context, Uri uri) {
    return createDeepLinkIntent(context, uri);
  }
}
