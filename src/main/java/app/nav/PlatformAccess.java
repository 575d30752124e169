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
}
