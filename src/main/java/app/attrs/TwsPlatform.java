/*
 * Starts and stops the app's platform services as one process-wide instance. init creates that
 * instance once, and startPlatform registers the network receiver on the calling thread, then runs
 * initServices on a background thread, which marks the platform initialized and broadcasts
 * PLATFORM_READY locally when it finishes. Callers must wait for isInitialized, isPlatformReady or
 * that broadcast before using services. While running, screen on/off and minute ticks reach the
 * same subscription pause and resume logic as onPause and onResume. destroyApp undoes this: it
 * runs tearDown only if initialization finished, then optionally exits the VM.
 */
package app.attrs;

import app.action.PostInitActions;
import app.layout2.LayoutInitializer;
import app.login.UserCredentials;
import app.logging.StringUtils;
import app.nav.ActivityDialogs;
import app.promotion.PromotionPushManager;
import app.strings.LocalizedStrings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.DebugMenuActions;
import atws.app.TwsApp;
import atws.shared.app.AppPlatformInfo;
import atws.shared.app.AppRestarter;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.ConnectionLogic;
import atws.shared.app.MiscUrlsProcessor;
import atws.shared.app.NetworkStateReciever;
import atws.shared.app.WorkerSubsystem;
import atws.shared.persistent.AppFileUtils;
import atws.shared.persistent.AppStartup;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PipUtils;

import com.connection.connect.BaseConnectLogic;

import control.AllowedFeatures;
import control.DisconnectParams;

import drarotor.DraroTor;

import lifecycle.LifecycleCallbacks;
import lifecycle.LifecycleRegistry;

import ui.color.Color2;

import java.util.Objects;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.LogThreadManager;

/**
 * Entry point for platform initialization, this class binds the shared platform logic
 * with the application platform requirements.
 * <p>
 * This is a facade to access platform services through {@link #getInstance()}.
 */
public class TwsPlatform extends BaseTwsPlatform {
	/**
	 * Assigned once inside the synchronized init; until then getInstance returns null and
	 * requireInstance throws NullPointerException.
	 */
	private static TwsPlatform instance = null;
	/**
	 * Volatile because the init thread writes it while other threads read it; it becomes true only
	 * after initServices succeeds, and tearDown sets it back to false.
	 */
	private static volatile boolean initialized = false;

	private final NetworkStateReciever networkReceiver = new NetworkStateReciever();
	/**
	 * Created on the init thread and cleared by tearDown on whichever thread destroys the app; it
	 * stays null before init finishes and after teardown.
	 */
	private volatile ScreenStateReceiver screenReceiver;

	/**
	 * Paused, resumed and ticked together with getHandler() in every screen and lifecycle callback
	 * below.
	 */
	protected final SubscriptionMgr screenHandler = new SubscriptionMgr();


	/**
	 * Create and be ready to start platform
	 */
	private TwsPlatform(PlatformContext ctx) {
		super(ctx);
	}

	protected static void setInitialized(boolean initialized) {
		TwsPlatform.initialized = initialized;
	}

	public static TwsApp getTwsApp() {
		return getAppInstance();
	}

	public static TwsApp getAppInstance() {
		return TwsApp.getInstance();
	}

	public static Context getAppContext() {
		return getAppInstance().getApplicationContext();
	}

	/**
	 * Creates and starts the platform; a second call is logged and ignored.
	 */
	public static synchronized void init(PlatformContext ctx) {
		// Because init is synchronized, two concurrent calls cannot both pass this check; the
		// method returns before initialization finishes, since that work continues on a background
		// thread.
		if (instance != null) {
			Log.e("aTws", "Duplicate platform init call!");
			CommonUtils2.logError("Duplicate platform init call!");
			return;
		}
		instance = new TwsPlatform(ctx);
		instance.startPlatform();
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static TwsPlatform getInstance() {
		return instance;
	}

	public static TwsPlatform requireInstance() {
		return Objects.requireNonNull(getInstance());
	}

	/**
	 * @see BaseTwsPlatform#getUpgradeState()
	 */
	public static UpgradeState getUpgradeState() {
		// If the base state has not been set yet (initServices sets it), it is computed from the
		// stored build id without being saved.
		UpgradeState upgradeState = BaseTwsPlatform.getUpgradeState();
		if (upgradeState == null) {
			upgradeState = computeUpgradeState(ConfigStorage.instance.getBuildId(), ConfigHolder.getInstance().getVersion());
		}
		return upgradeState;
	}

	public static UpgradeState computeUpgradeState(String storedBuild, String version) {
		UpgradeState upgradeState;
		// A null or empty stored build gives NEW_USER, one that matches the current version under
		// StringUtils.isSameVersion gives NORMAL, and any other value gives UPGRADE.
		if (StringUtils.isNullOrEmpty(storedBuild)) {
			upgradeState = UpgradeState.NEW_USER;
		} else if (StringUtils.isSameVersion(storedBuild, version)) {
			upgradeState = UpgradeState.NORMAL;
		} else {
			upgradeState = UpgradeState.UPGRADE;
		}
		return upgradeState;
	}

	private void tearDown(boolean sendLogout) {
		// Screen events are cut off first and the connection is dropped before the logout and the
		// worker shutdown; storage is destroyed and the flag is cleared last, so isPlatformReady
		// stays true until everything has stopped.
		if (screenReceiver != null) {
			screenReceiver.unregister();
			screenReceiver = null;
		}
		BaseConnectLogic.getInstance().disconnect();

		if (sendLogout) {
			Client client = Client.getInstance2();
			client.logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(true).setCleanCompetitionFlag(true));
			client.retryLogin();
		}

		WorkerSubsystem.shutdown();
		LogThreadManager.getInstance().closeAll();
		LogThreadManager.stop();

		SharedPersistentStorage.destroy();
		TwsPlatform.setInitialized(false);
	}

	private void startPlatform() {
		Log.i("aTws", "******* PLATFORM INIT**********");
		AppRestarter.register(this);

		// Registered synchronously, so connectivity changes are received even while the background
		// init is still running.
		getAppInstance().registerReceiverCompat(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), true);

		new Thread("Platform init") {
			@Override public void run() {
				try {
					initServices();
					// The receiver registers itself in its constructor, and it is created only
					// after initServices, so screen events cannot reach the subscription code
					// before the services exist.
					screenReceiver = new ScreenStateReceiver();
					TwsPlatform.setInitialized(true);
					CommonUtils2.logWithFlag("******* PLATFORM DONE**********", true);
					Intent intent = new Intent("atws.app.service.PLATFORM_READY");
					LocalBroadcastManager.getInstance(getTwsApp()).sendBroadcast(intent);
				} catch (Exception e) {
					CommonUtils2.logErrorWithCause("Platform init error: " + e, e);
					// The failure is rethrown on the init thread, so initialized stays false and
					// PLATFORM_READY is never broadcast.
					throw new RuntimeException(e);
				}
			}
		}.start();
	}

	public void onScreenOff() {
		// Turning the screen off drops the login connection listener, turns every subscription off
		// and unbinds it, then runs onPause, which schedules auto-unsubscribe unless
		// picture-in-picture mode is active.
		LoginSubscription loginSubscription = Client.getInstance2().getLoginSubscription();
		loginSubscription.setScreenOn(false);
		loginSubscription.setConnectionListener(null);
		SubscriptionMgr.applyToAll(false);
		SubscriptionMgr.unbindAll(null);
		onPause();
	}

	public void onScreenOn() {
		Client.getInstance2().getLoginSubscription().setScreenOn(true);

		SubscriptionMgr.applyToAll(true);

		// Handlers are resumed only when an activity is in the foreground; otherwise they stay
		// paused until onResume runs.
		if (ActivityDialogs.getCurrentActivity() != null) {
			screenHandler.resume();
			getHandler().resume();
		} else {
			CommonUtils2.logDebug("Screen is turned on but aTws is in background");
		}
	}

	class ScreenStateReceiver extends BroadcastReceiver {

		ScreenStateReceiver() {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_TIME_TICK);
			getTwsApp().registerReceiverCompat(this, filter, true);
		}

		void unregister() {
			getTwsApp().unregisterReceiver(this);
		}

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each action is tested on its own, so one intent triggers at most one of the three
			// handlers.
			boolean screenOffEvent = action.equals(Intent.ACTION_SCREEN_OFF);
			if (screenOffEvent) {
				CommonUtils2.logWithFlag("Screen is off", true);
				onScreenOff();
			}
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				CommonUtils2.logWithFlag("Screen is on", true);
				onScreenOn();
			}
			if (action.equals(Intent.ACTION_TIME_TICK)) {
				CommonUtils2.logDebug("Tick");
				onTimeTick();
			}
		}
	}

	private void onTimeTick() {
		screenHandler.onTimeTick();
		getHandler().onTimeTick();
	}

	public void postInit() {
		CommonUtils2.logWithFlag("platformPostInit()", true);
		// Startup actions run only when every feature is always allowed; the push service, the
		// push registration and the lifecycle callbacks are set up in every case.
		boolean alwaysAllowed = AllowedFeatures.isAlwaysAllowed();
		if (alwaysAllowed) {
			PostInitActions.startAll();
			PostInitActions.startDeferred();
		}
		TwsApp.getInstance().startPushService(null);
		PromotionPushManager.registerForPushIfNeeded();

		// The callbacks always report enabled and running and post work through
		// BaseTwsPlatform.post; destroyApp removes them with LifecycleRegistry.clear.
		LifecycleRegistry.register(new LifecycleCallbacks() {
			@Override
			public boolean isEnabled() {
				return true;
			}

			@Override
			public void post(Runnable runnable) {
				BaseTwsPlatform.post(runnable);
			}

			@Override
			public boolean isRunning() {
				return true;
			}
		});

		CommonUtils2.logWithFlag("platformPostInit() FINISHED", true);
	}

	/**
	 * Tears down the running subsystems and exits the VM when requested.
	 */
	@Override public void destroyApp(boolean unconditional, boolean killVM, boolean sendClientLogout) {
		// Logs only while a primary log handler exists, because an earlier teardown may already
		// have stopped the log threads.
		if (LogThreadManager.getPrimaryHandler() != null) {
			CommonUtils2.logWithFlag(String.format("TwsPlatform.destroyApp(unconditional=%s, killVM=%s, sendClientLogout=%s, initialized=%s) called", unconditional, killVM, sendClientLogout, initialized), true);
		}

		TwsApp app = getAppInstance();
		app.unregisterReceiver(networkReceiver);
		app.disconnectPushHandler();

		LifecycleRegistry.clear();

		// Checked after the receivers are unregistered, so if init has not finished, only the
		// network receiver and push handler are released and the subsystems are left as they are.
		if (initialized) {
			CommonUtils2.logWithFlag("TwsPlatform.onDestroy called on running app", true);
			tearDown(sendClientLogout);
		}

		if (killVM) {
			BaseTwsPlatform.exitVm();
		}
	}


	@Override public boolean isPlatformReady() {
		return initialized;
	}

	@Override public void onPause() {
		super.onPause();

		// In picture-in-picture mode the subscriptions are kept alive instead of being scheduled
		// for unsubscribe.
		if (!PipUtils.isPipModeActive()) {
			screenHandler.scheduleAutoUnsubscribe();
			getHandler().scheduleAutoUnsubscribe();
		}

		LifecycleRegistry.pause();
	}

	@Override public void onResume() {
		super.onResume();

		screenHandler.resume();
		getHandler().resume();
		LifecycleRegistry.resume();
	}

	/**
	 * Initializes all platform subsystems that are ready for init stage.
	 */
	@Override public void initServices() {
		// Colors and the worker subsystem are started before the base services, which come next.
		Color2.initialize();
		WorkerSubsystem.start4();

		super.initServices();

		DraroTor.clearAll();
		Context appContext = getAppContext();
		BaseUIUtil.setScaleFactor(appContext.getResources().getDisplayMetrics().density);
		LayoutInitializer.init();
		atws.shared.ui.table.LayoutManager.setInstance(new atws.shared.ui.table.LayoutManager() { });

		String buildId = ConfigStorage.instance.getBuildId();
		ConfigStorage.instance.setOsVersion(Build.VERSION.RELEASE);

		ConfigHolder holder = ConfigHolder.getInstance();
		ConfigStorage.instance.setBuildId(holder.getBuildId());
		ConfigStorage.instance.setVersion("8.4.918");
		UserCredentials.isNullCredentials(null);

		setUpgradeState(computeUpgradeState(buildId, holder.getVersion()));
		CommonUtils2.logInfo("upgradeState=" + BaseTwsPlatform.getUpgradeState());


		// Only NEW_USER and UPGRADE are recorded, so a later NORMAL start keeps the last
		// non-normal state that was stored.
		if (BaseTwsPlatform.getUpgradeState() != UpgradeState.NORMAL) {
			ConfigStorage.instance.setLastUpgradeState(BaseTwsPlatform.getUpgradeState().codeName());
		}

		GuardedWebView.checkWebViewAvailability();

		DebugMenuActions.initialize();
		AppStartup.initialize(appContext);
		ConnectionLogic.start();
		LogThreadManager.getInstance().flushAll();
		LogThreadManager.getInstance().flushAllWithThread();
		AppPlatformInfo.logAppStartup();

		BaseConnectLogic.getInstance().init();

		AlertEvent.reset();

		initAppState();

		if (ConfigHolder.getInstance().shouldVerifyKeys()) {
			LocalizedStrings.verifyPlatformKeys();
		}

		AppFileUtils.deleteNewsTempFiles(appContext);

		BaseClient baseClient = BaseClient.getInstance();
		// If no client instance exists yet, initializing its storage is skipped.
		if (baseClient != null) {
			baseClient.initStorage(appContext);
		}
		// the URLs are kept in the shared storage, so they are asked for once it exists
		MiscUrlsProcessor.checkConmanSslWithSignUp(null, true, null);

		// Defaults depend on the upgrade state computed above, so this call must stay after
		// setUpgradeState.
		ConfigStorage.instance.initDefaults(BaseTwsPlatform.getUpgradeState());
		TooltipFactory.getInstance();
		// The login subscription states are reset last, after the connection logic and the storage
		// are ready.
		Client.getInstance2().getLoginSubscription().resetStates();
	}
}
