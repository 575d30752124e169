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

import java.util.List;

/**
 * Static based "factory" for all IntentFactory.
 */
abstract public class AppFacade {
  /**
   * Must be set with setAppHost before any other call. Every method except hasAppHost and
   * setAppHost dereferences it and throws NullPointerException while it is null. It is one static,
   * so setting it again replaces the host for the whole process.
   */
  public static AppHost appHost;

  /** What hands out the application. */
  public static PlatformAccess getApplicationProvider() {
    return appHost.getPlatformAccess();
  }

  public static FyiManager getFyiManager() {
    return appHost.getFyiManager();
  }

  public static FyiManager fyiManager() {
    return getFyiManager();
  }

  private static final ImpactServices IMPACT_SERVICES = new ImpactServices();

  /** The impact app's services (its alert center). */
  public static ImpactServices impactServices() {
    return IMPACT_SERVICES;
  }

  public static StringPairIntentFactory getPortfolioFactory() {
    return appHost.getPortfolioFactory();
  }

  public static IntRouter getIntRouter() {
    return appHost.getIntRouter();
  }

  public static ActivityStarter getActivityStarter() {
    return appHost.getActivityStarter();
  }

  public static OptionsNavigator getOptionsNavigator() {
    return appHost.getOptionsNavigator();
  }

  public static FragmentDialogHelper getUserSettingsStore() {
    return appHost.getUserSettingsStore();
  }

  public static PersistentStorage getStore() {
    return appHost.getStore();
  }

  public static PortfolioNavigator getPortfolioNavigator() {
    return appHost.getPortfolioNavigator();
  }

  public static BundleIntentFactory getBundleFactory() {
    return appHost.getBundleFactory();
  }

  public static ActivityLauncher getWebFactory() {
    return appHost.getWebFactory();
  }

  /** Brings the user back to a screen of the stack, e.g. the login screen to choose the account. */
  public static ActivityLauncher getAccountChooser() {
    return getWebFactory();
  }

  public static SubscriptionHost getSubscriptionHost() {
    return appHost.getSubscriptionHost();
  }

  public static BottomSheetFactory getBottomSheetFactory() {
    return appHost.getBottomSheetFactory();
  }

  /** The screens of the tax optimizer: the combo factory's. */
  public static OptionsIntentFactory getTaxOptimizerHelper() {
    return getComboFactory();
  }

  public static OptionsIntentFactory getComboFactory() {
    return appHost.getComboFactory();
  }

  /** Whether the app log takes what is logged (the debug logging switch). */
  public static utils.DebugSettings getLogSettings() {
    return utils.DebugSettings.instance();
  }

  public static ContextListener getChartFactoryHost() {
    return appHost.getChartFactoryHost();
  }

  public static ContextIntentFactory getDialogProvider() {
    return appHost.getDialogProvider();
  }

  public static PlatformAccess getPlatformAccess() {
    return appHost.getPlatformAccess();
  }

  public static FilterConfig getFilterConfig() {
    return FilterConfig.instance();
  }

  public static LaunchChecker getFilterFactory() {
    return appHost.getFilterFactory();
  }

  public static RecordPresenter getRecordPresenter() {
    return appHost.getRecordPresenter();
  }

  /** The impact app's contract fields and its "not eligible for trade" sheet (getRecordPresenter). */
  public static RecordPresenter getImpact() {
    return getRecordPresenter();
  }

  public static TypedIntentFactory getTypedFactory() {
    return appHost.getTypedFactory();
  }

  /** The user voice (feedback) screen. */
  public static TypedIntentFactory getSoundPlayer() {
    return getTypedFactory();
  }

  public static IdIntentFactory getIntentFactory() {
    return appHost.getIntentFactory();
  }

  /**
   * Platform setup is forwarded to the host, so appHost has to be set before this call.
   */
  public static void initPlatform(BaseTwsPlatform.PlatformContext platformContext) {
    appHost.initPlatform(platformContext);
  }

  /**
   * The only check that does not need a host. Use it where startup order is uncertain, before
   * calling the other methods.
   */
  public static boolean hasAppHost() {
    return appHost != null;
  }

  public static Class getAppClass() {
    return appHost.getAppClass();
  }

  public static void restartApp() {
    appHost.restartApp();
  }

  /**
   * Passing null makes every delegating method throw until a host is set again.
   */
  public static void setAppHost(AppHost host) {
    appHost = host;
  }

  public static void setCurrentLanguage(String language) {
    appHost.setCurrentLanguage(language);
  }

  /**
   * Returns true unless the host overrides AppHost's default. The same applies to isLoggedIn and
   * isConnectivityChecked.
   */
  public static boolean isEnabled() {
    return appHost.isEnabled();
  }

  /**
   * Returns nothing, so any outcome has to come back through callback.
   */
  public static void requestPermissions(Context ctx, ActivityResultLauncher callback, String[] permissions) {
    appHost.requestPermissions(ctx, callback, permissions);
  }

  public static boolean isLoggedIn() {
    return appHost.isLoggedIn();
  }

  public static void openOrderConditions(Context ctx, ActivityResultLauncher callback, OrderConditionsFragmentParams params) {
    appHost.openOrderConditions(ctx, callback, params);
  }

  public static boolean isConnectivityChecked() {
    return appHost.isConnectivityChecked();
  }

  public static void showMessage(Activity activity, String msg) {
    appHost.showMessage(activity, msg);
  }

  /** Shows the message (e.g. a failed request's error) over the top screen. */
  public static void setLocale(String message) {
    showMessage(getTopActivity(), message);
  }

  public static boolean isAppReady() {
    return appHost.isAppReady();
  }

  public static Activity getTopActivity() {
    return appHost.getTopActivity();
  }

  public static boolean isConnected() {
    return appHost.isConnected();
  }

  public static void showFragment(FragmentManager fm, Activity activity, String tag) {
    appHost.showFragment(fm, activity, tag);
  }

  /**
   * Returns the host's KeyActionHandler, despite the method name.
   */
  /**
   * The app's state, which says whether an action that needs the session must wait.
   */
  public static AppHost getAppState() {
    return appHost;
  }

  public static KeyActionHandler getBaseState() {
    return appHost.getBaseState();
  }

  public static void handleEvent(UserCredentials event) {
    appHost.handleEvent(event);
  }

  public static AlertIntentFactory getRootFactory() {
    return appHost.getRootFactory();
  }

  public static ActivityClassProvider getClassProvider() {
    return appHost.getClassProvider();
  }

  public static ConnectionHost getConnectionHost() {
    return appHost.getConnectionHost();
  }

  public static SimpleIntentFactory getSimpleFactory() {
    return appHost.getSimpleFactory();
  }

  public static ParamIntentFactory getTradeFactory() {
    return appHost.getTradeFactory();
  }

  public static StringIntentFactory getStatusFactory() {
    return appHost.getDiscoverFactory();
  }

  public static PairIntentFactory getMultiFactory() {
    return appHost.getMultiFactory();
  }

  public static List getPanelList() {
    return appHost.getPanelList();
  }

  public static EventContractIntentFactory getEventFactory() {
    return appHost.getEventFactory();
  }

  public static WebIntentFactory getOrderFactory() {
    return appHost.getOrderFactory();
  }

  public static WebAppIntentFactory getLoginFactory() {
    return appHost.getLoginFactory();
  }

  public static FragmentLauncher getFragmentLauncher() {
    return appHost.getFragmentLauncher();
  }

  public static AccountIntentFactory getAccountIntentFactory() {
    return appHost.getAccountIntentFactory();
  }

  public static TwoStringIntentFactory getAccountFactory() {
    return appHost.getAccountFactory();
  }

  public static MultiIntentFactory getPopupFactory() {
    return appHost.getPopupFactory();
  }

  /**
   * The start screen of the lens web app (the impact dashboard): the lens factory's home intent;
   * the alternate is its financial-preference settings.
   */
  public static SsoIntents getSsoIntents() {
    return new SsoIntents(appHost.getPopupFactory());
  }

  /**
   * Always returns null, whatever the host's logObjectEvent returns. Callers must not use the
   * result.
   */
  public static EventResult logObjectEvent(Object event) {
    appHost.logObjectEvent(event);
    return null;
  }

  /** Logs the activity's event through the host. */
  public static void logEvent(Activity activity) {
    appHost.logObjectEvent(activity);
  }

  /**
   * Returns atws.activity.base.Refreshable, which the import here selects over the app.nav
   * interface of the same name.
   */
  public static Refreshable getRefreshable(Activity activity) {
    return appHost.getRefreshable(activity);
  }

  // The host and its parts under the names the callers use; each points at the host's own part.

  /** The installed host itself. */
  public static AppHost getInstance() {
    return appHost;
  }

  /** The host, as the access to the app's screens. */
  public static AppHost getUiAccess() {
    return appHost;
  }

  /** Orders can be cancelled in the app (not read-only, trading allowed). */
  public static boolean isOrderCancelEnabled() {
    return control.Control.getInstance().canCancelOrders();
  }

  public static AppHost instance() {
    return appHost;
  }

  public static AppHost current() {
    return appHost;
  }

  public static AppHost get() {
    return appHost;
  }

  /** The activity and fragment classes of this app type. */
  public static ActivityClassProvider getActivityProvider() {
    return getClassProvider();
  }

  public static ActivityClassProvider getAlertIntents() {
    return getClassProvider();
  }

  public static ActivityClassProvider alertIntents() {
    return getClassProvider();
  }

  public static ActivityClassProvider activities() {
    return getClassProvider();
  }

  public static ActivityClassProvider intentFactory() {
    return getClassProvider();
  }

  public static ActivityClassProvider activityClasses() {
    return getClassProvider();
  }

  public static ActivityClassProvider getActivityClasses() {
    return getClassProvider();
  }

  public static ActivityClassProvider optionActivities() {
    return getClassProvider();
  }

  public static ActivityClassProvider contractDetails() {
    return getClassProvider();
  }

  public static Class getDefaultContractDetailsClass() {
    return getClassProvider().getContractDetailsActivityClass(false);
  }

  /** The connection and login state of the session. */
  public static ConnectionHost getTradingIntents() {
    return getConnectionHost();
  }

  public static ConnectionHost tradingIntents() {
    return getConnectionHost();
  }

  /** The shared store of the app. */
  public static PersistentStorage getPersistentStore() {
    return getStore();
  }

  public static PersistentStorage persistentStore() {
    return getStore();
  }

  public static PlatformAccess platformAccess() {
    return getPlatformAccess();
  }

  public static PlatformAccess lorvaViaProvider() {
    return getPlatformAccess();
  }

  public static BaseTwsPlatform getPlatform() {
    return getPlatformAccess().getPlatform();
  }

  /** The screens of the alerts. */
  public static AlertIntentFactory getMainIntents() {
    return getRootFactory();
  }

  public static AlertIntentFactory mainIntents() {
    return getRootFactory();
  }

  /** The screens of the event contracts. */
  public static EventContractIntentFactory getRootIntents() {
    return getEventFactory();
  }

  public static EventContractIntentFactory eventContractDetails() {
    return getEventFactory();
  }

  /** The account screens. */
  public static AccountIntentFactory getOptionsIntents() {
    return getAccountIntentFactory();
  }

  /** The web app and single-sign-on screens. */
  public static WebAppIntentFactory getAccountIntents() {
    return getLoginFactory();
  }

  /** The session's features, as the portfolio reads its P&L settings from them. */
  public static control.AllowedFeatures settings() {
    return control.Control.getInstance().getAuthStore();
  }

  public static OptionsNavigator getPreferences() {
    return getOptionsNavigator();
  }

  public static ActivityStarter getHistoryStore() {
    return getActivityStarter();
  }

  public static boolean isConnectivityCheckEnabled() {
    return isConnectivityChecked();
  }

  /** The refreshable order page of the activity, when it shows one. */
  public static Refreshable getOrderPage(Activity activity) {
    return getRefreshable(activity);
  }
}
