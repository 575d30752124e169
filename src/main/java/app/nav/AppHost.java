package app.nav;

import android.app.Activity;
import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

import app.dialog.FragmentDialogHelper;
import events.EventResult;
import app.login.UserCredentials;
import app.ui.ContextListener;
import atws.activity.base.KeyActionHandler;
import atws.activity.base.Refreshable;
import atws.activity.orders.orderconditions.OrderConditionsFragmentParams;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fyi.FyiManager;
import atws.shared.persistent.PersistentStorage;

import android.content.Intent;

import atws.shared.options.OptionsUtils;
import session.Session;
import app.attrs.SubscriptionMgr;
import atws.shared.activity.base.BaseSubscription;

import java.util.List;

/**
 * Backs AppFacade: each facade method forwards to one member here. A new facade method needs a
 * matching member.
 */
public interface AppHost extends callbacks.PlatformCallbacks {
  void showMessage(Activity activity, String message);

  PersistentStorage getStore();

  ActivityStarter getActivityStarter();

  void setCurrentLanguage(String code);

  KeyActionHandler getBaseState();

  FragmentDialogHelper getUserSettingsStore();

  void restartApp();

  ConnectionHost getConnectionHost();

  /** The intros of the app (hints and "new" badges), as the connection host keeps them. */
  default atws.shared.intro.GeneralIntroManager getAuthProvider() {
    return getConnectionHost().getAuthProvider();
  }

  void handleEvent(UserCredentials message);

  FyiManager getFyiManager();

  /**
   * A raw List, so the element type is not fixed here and callers must cast.
   */
  List getPanelList();

  default Activity getTopActivity() {
    return getCurrentActivity();
  }

  /** Goes to the login screen from the top activity, which is closed. */
  default LoginNavigation getLoginNavigation() {
    return () -> startup.StartupActivity2.startLogin(getTopActivity(), true);
  }

  /** Whether the challenge screens show their code entry group. */
  default boolean isCodeGroupVisible() {
    return true;
  }

  /**
   * AppFacade.logObjectEvent drops this return value and returns null.
   */
  EventResult logObjectEvent(Object data);

  /**
   * This default, isConnectivityChecked and isEnabled all return true unless an implementation
   * overrides them.
   */
  default boolean isLoggedIn() {
    return true;
  }

  default boolean isConnectivityChecked() {
    return true;
  }

  /**
   * Returns atws.activity.base.Refreshable, selected by the import, not the app.nav interface.
   */
  Refreshable getRefreshable(Activity activity);

  boolean isConnected();

  default ParamIntentFactory getTradeFactory() {
    return getDisclosuresFactory();
  }

  void showFragment(FragmentManager manager, Activity activity, String message);

  void requestPermissions(Context ctx, ActivityResultLauncher<Intent> callback, String[] permissions);

  boolean isAppReady();

  void openOrderConditions(Context ctx, ActivityResultLauncher<Intent> callback, OrderConditionsFragmentParams fragmentArgs);

  default MultiIntentFactory getPopupFactory() {
    return getLensFactory();
  }

  default boolean isEnabled() {
    return true;
  }

  default boolean isDisabled() {
    return !isEnabled();
  }

  /** Whether the user may pick the account of an alert: only with more than one account. */
  default boolean allowsAccountSelection() {
    return control.Control.getInstance().isMultiAccount();
  }

  PlatformAccess getPlatformAccess();

  /** The services of the app: its platform and the application behind it. */
  default PlatformAccess getServices() {
    return getPlatformAccess();
  }

  default ContextIntentFactory getDialogProvider() {
    return getTradeWorldwideFactory();
  }

  void initPlatform(BaseTwsPlatform.PlatformContext context);

  ActivityClassProvider getClassProvider();

  Class getAppClass();

  default EventContractIntentFactory getEventFactory() {
    return getForecastFactory();
  }

  BundleIntentFactory getBundleFactory();

  OptionsIntentFactory getComboFactory();

  default WebAppIntentFactory getLoginFactory() {
    return getWebAppFactory();
  }

  default BottomSheetFactory getBottomSheetFactory() {
    return getOrderStatusFactory();
  }

  ContextListener getChartFactoryHost();

  default AlertIntentFactory getRootFactory() {
    return getAlertFactory();
  }

  FragmentLauncher getFragmentLauncher();

  default WebIntentFactory getOrderFactory() {
    return getFundamentalsFactory();
  }

  OptionsNavigator getOptionsNavigator();

  PairIntentFactory getMultiFactory();

  default StringPairIntentFactory getPortfolioFactory() {
    return getOmnivestFactory();
  }

  SubscriptionHost getSubscriptionHost();

  SimpleIntentFactory getSimpleFactory();

  default TwoStringIntentFactory getAccountFactory() {
    return getInvestmentThemesFactory();
  }

  PortfolioNavigator getPortfolioNavigator();

  default LaunchChecker getFilterFactory() {
    return getUiHelper();
  }

  default IdIntentFactory getIntentFactory() {
    return getPriteNoFactory();
  }

  IntRouter getIntRouter();

  TypedIntentFactory getTypedFactory();

  AccountIntentFactory getAccountIntentFactory();

  ActivityLauncher getWebFactory();

  RecordPresenter getRecordPresenter();

  // The host's parts under the names the callers use.

  default Class getMainActivityClass() {
    return getClassProvider().getMainActivityClass();
  }

  default Class getRootActivityClass() {
    return getClassProvider().getMainActivityClass();
  }

  /** The screen the root container shows by default: the watchlist selector. */
  default Class getRootScreen() {
    return getClassProvider().getWatchlistSelectorFragmentClass();
  }

  /** The screen a finished flow collapses back to. */
  default Class getCollapseTarget() {
    return getClassProvider().getMainActivityClass();
  }

  default Class getHomeClass() {
    return getClassProvider().getHomeClass();
  }

  /** The fragment the root container opens for "home": the home page. */
  default Class getRootFragment() {
    return getClassProvider().getHomepageFragmentClass();
  }

  default Class getContractDetailsActivityClass() {
    return getClassProvider().getContractDetailsActivityClass(false);
  }

  default Class getOrderEditActivityClass() {
    return getClassProvider().getBrokerClass();
  }

  /** The order entry screen, under the name the order openers call. */
  default Class getLoginHelper() {
    return getOrderEditActivityClass();
  }

  /** The fragment of the order entry screen, under the name the order screen calls. */
  default Class getAlertsManager() {
    return getClassProvider().getOrderEditFragmentClass();
  }

  default Class getTransactionHistoryActivityClass() {
    return getClassProvider().getTransactionHistoryActivityClass();
  }

  /** The screen the transaction history opens in when it opens in the root container. */
  default Class getPageState() {
    return getTransactionHistoryActivityClass();
  }

  /** The contract search screen. */
  default Class getSelectContractActivityClass() {
    return getClassProvider().getInternetClass();
  }

  default Class getBotActivity() {
    return getClassProvider().getIbBotActivityClass();
  }

  default Context getContext() {
    return getPlatformAccess().getApplication();
  }

  default Context context() {
    return getPlatformAccess().getApplication();
  }

  default Context appContext() {
    return getPlatformAccess().getApplication();
  }

  /**
   * The gateway the command router of the given type goes through (MAIN: the session's), as its
   * type and host: the host of the connection, else the host of the last login.
   */
  default utils.LabeledValue getCommandRouter(com.connection.connect.RouterType type) {
    com.connection.connect.ConnectionInfo info = getConnectionHost().getConnectionContext();
    String host = info != null ? info.getHost() : atws.shared.persistent.ConfigStorage.instance.getLastLoginHost();
    return new utils.LabeledValue(type.name(), host);
  }

  /**
   * The choice of the second factor offers to add a method: the authenticator is not activated on
   * this device yet.
   */
  default boolean getFyiIntents() {
    return !AlvoVik.LorvaViaClient.isAppActivatedLite2(app.action.BaseModel.isBusy(),
        new lorvavia.platform.LorvaViaPlatformAccessor(getPlatformAccess().getPlatform()));
  }

  default Session getSession() {
    return getConnectionHost().getStatusInfo();
  }

  default void setUserName(String userName) {
    getConnectionHost().setUserName(userName);
  }

  default boolean hasCredential(String mode) {
    return getConnectionHost().hasCredential(mode);
  }

  default boolean isReconnecting() {
    return getConnectionHost().isReconnecting();
  }

  default void saveCredentials(String userName, String userId, long offsetMs) {
    getConnectionHost().saveCredentials(userName, userId, offsetMs);
  }

  default boolean isReady() {
    return isAppReady();
  }

  /** The action runs once the connection is up. */
  default void runWhenReady(Runnable action) {
    getConnectionHost().runWhenConnected(action);
  }

  default PersistentStorage persistentStore() {
    return getStore();
  }

  /** Daily P&L ("dpl") stands in place of the unrealized P&L (the user's setting). */
  default boolean isDplMode() {
    return AppFacade.settings().isDailyPnl();
  }

  default Intent createComboWebAppIntent(Context context, OptionsUtils.ComboWebAppStartupMode mode) {
    return getComboFactory().createComboWebAppIntent(context, mode);
  }

  /** The tax optimizer web app for a contract. */
  default Intent createTaxLotsIntent(Context context, Integer conid, String title, String companyName,
                                     String tradeExecId, String accountId) {
    return atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity.createIntent(context, conid, title,
        companyName, tradeExecId, accountId);
  }

  /** The fundamentals web app at a section's "more" address; null when its descriptor is missing. */
  default Intent createWebappIntent(Context context, String relUrl, Integer conid, String contractDescription,
                                    String[] tradingIneligibilityReasons, String title, String from, String extraParams) {
    return intents.WebAppIntents.instance().createSectionIntent(context, relUrl, conid, contractDescription,
        tradingIneligibilityReasons, title, from, extraParams);
  }

  /**
   * The settings screen of the impact lens (the lens factory's trade entry).
   */
  default Intent getImpLensSettingStartIntent(Context context) {
    return getLensFactory().createTradeIntent(context);
  }

  /**
   * The live subscription registered under the key, or null.
   */
  default BaseSubscription findSubscription(BaseSubscription.SubscriptionKey key) {
    return SubscriptionMgr.getSubscription(key);
  }

  /** The live subscription of the screen in front; null when no screen is in front. */
  default BaseSubscription activeSubscription() {
    return SubscriptionMgr.activeSubscriptions().filter(BaseSubscription::isForeground).findFirst().orElse(null);
  }

  /** Summary values are shown in their short form: on a phone-width layout, not on a tablet. */
  default boolean getPreferences() {
    return !atws.shared.util.BaseUIUtil.isTabletLayout();
  }

  /** The user shows combination positions with their legs (the setting is on unless turned off). */
  default boolean getFlowRouter() {
    return atws.shared.persistent.ConfigStorage.instance.isComboPositionsEnabled();
  }

  /**
   * The user turned the alert of this name off (PersistentStorage.disableAlert).
   */
  default boolean isFlagSet(String alertName) {
    PersistentStorage store = getStore();
    return store != null && store.isAcknowledged(alertName);
  }

  /**
   * An action that needs the session waits (the host first gets the session ready) while the
   * session's features are not loaded.
   */
  default boolean shouldDefer() {
    return !atws.shared.app.BaseClient.getInstance().isReady();
  }

  /** A screen that needs the full session is started through the switch logic while it is not ready. */
  default boolean shouldRedirect() {
    return shouldDefer();
  }
}
