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
 * Backs AppFacade: each facade method forwards to one member here. A new facade method needs a
 * matching member.
 */
public interface AppHost {
  void showMessage(Activity activity, String message);

  PersistentStorage getStore();

  ActivityStarter getActivityStarter();

  void setCurrentLanguage(String code);

  KeyActionHandler getBaseState();

  FragmentDialogHelper getUserSettingsStore();

  void restartApp();

  ConnectionHost getConnectionHost();

  void handleEvent(UserCredentials message);

  FyiManager getFyiManager();

  /**
   * A raw List, so the element type is not fixed here and callers must cast.
   */
  List getPanelList();

  Activity getTopActivity();

  /**
   * AppFacade.logObjectEvent drops this return value and returns null.
   */
  EventResult logObjectEvent(Object data);

  void registerActivity(Activity activity);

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

  ParamIntentFactory getTradeFactory();

  void showFragment(FragmentManager manager, Activity activity, String message);

  void requestPermissions(Context ctx, ActivityResultLauncher callback, String[] permissions);

  boolean isAppReady();

  void openOrderConditions(Context ctx, ActivityResultLauncher callback, OrderConditionsFragmentParams fragmentArgs);

  MultiIntentFactory getPopupFactory();

  default boolean isEnabled() {
    return true;
  }

  PlatformAccess getPlatformAccess();

  ContextIntentFactory getDialogProvider();

  void initPlatform(BaseTwsPlatform.PlatformContext context);

  ActivityClassProvider getClassProvider();

  Class getAppClass();

  EventContractIntentFactory getEventFactory();

  BundleIntentFactory getBundleFactory();

  OptionsIntentFactory getComboFactory();

  WebAppIntentFactory getLoginFactory();

  BottomSheetFactory getBottomSheetFactory();

  ContextListener getChartFactoryHost();

  AlertIntentFactory getRootFactory();

  FragmentLauncher getFragmentLauncher();

  WebIntentFactory getOrderFactory();

  OptionsNavigator getOptionsNavigator();

  PairIntentFactory getMultiFactory();

  StringPairIntentFactory getPortfolioFactory();

  SubscriptionHost getSubscriptionHost();

  SimpleIntentFactory getSimpleFactory();

  TwoStringIntentFactory getAccountFactory();

  PortfolioNavigator getPortfolioNavigator();

  LaunchChecker getFilterFactory();

  IdIntentFactory getIntentFactory();

  IntRouter getIntRouter();

  TypedIntentFactory getTypedFactory();

  AccountIntentFactory getAccountIntentFactory();

  ActivityLauncher getWebFactory();

  RecordPresenter getRecordPresenter();
}
