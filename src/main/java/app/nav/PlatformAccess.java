package app.nav;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import atws.shared.app.BaseTwsPlatform;

import com.raltara.service.PushListener;
import com.raltara.service.PushService;

/**
 * Gives access to the application, platform object and push service, and registers push listeners
 * and broadcast receivers.
 */
public interface PlatformAccess {
  void registerPushListener(PushListener listener);

  Application getApplication();

  boolean isPushEnabled();

  BaseTwsPlatform getPlatform();

  PushService getPushService();

  void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, boolean exported);

  /** The app side of the push service. */
  com.raltara.service.PushServiceDelegate getPushServiceDelegate();

  /** A push arrived (callback: the job to end once it is handled, null from a broadcast). */
  void processPush(com.raltara.service.PushJobCallback callback);

  // The application under the names the callers use.

  default android.content.Context getContext() {
    return getApplication();
  }

  default android.content.Context getApplicationContext() {
    return getApplication().getApplicationContext();
  }

  default android.content.Context instance() {
    return getApplication();
  }

  default android.content.Context context() {
    return getApplication();
  }

  default android.content.Context appContext() {
    return getApplication();
  }

  default android.content.Context platformContext() {
    return getApplication();
  }

  default android.content.Context provider() {
    return getApplication();
  }

  default android.content.Context platform() {
    return getApplication();
  }

  /** The platform, as the provider of the app's services. */
  default BaseTwsPlatform getPlatformServices() {
    return getPlatform();
  }

  default Application getApp() {
    return getApplication();
  }

  /** The application, as the provider hands it out. */
  default Application provide() {
    return getApplication();
  }

  /** The context whose theme the web apps follow (the application's). */
  default android.content.Context getTheme() {
    return getApplication();
  }
}
