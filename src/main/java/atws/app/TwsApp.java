package atws.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.attrs.PlatformAdapter;
import app.buildinfo.AppBuildConfig;
import app.locale.LanguageManager;
import app.nav.AppFacade;

import atws.shared.log.AppLogManager;
import atws.shared.persistent.ConfigStorage;
import atws.shared.raltara.TwsPushService;

import com.raltara.service.PushListener;
import com.raltara.service.PushService;

import utils.LogThreadManager;

/**
 * The application. It brings up what every screen reads before the platform starts: the app host
 * behind AppFacade, the log system, the configuration storage and the language. A failure there
 * is kept as the startup error, which the launcher shows instead of starting the app. The
 * platform itself is started by the startup screen (or by the push service).
 */
public class TwsApp extends Application {

    /** The device storage could not be read or written, so the app cannot start. */
    public static class InvalidDataStateException extends RuntimeException {
        public InvalidDataStateException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static TwsApp s_instance;
    /** Set once the launcher has passed its checks and the normal start began. */
    private static volatile boolean s_initialized;

    private volatile Throwable m_startupError;
    private volatile PushService m_pushConnection;
    private volatile PushListener m_pushListener;
    private boolean m_pushBound;

    private final ServiceConnection m_pushServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof PushService.LocalBinder)) {
                Log.w("aTws", "TwsApp: unexpected push service binder " + binder);
                return;
            }
            PushService service = ((PushService.LocalBinder) binder).getService();
            m_pushConnection = service;
            service.setListener(m_pushListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            m_pushConnection = null;
        }
    };

    public static TwsApp getInstance() {
        return s_instance;
    }

    public static boolean isInitialized() {
        return s_initialized;
    }

    public void setInitialized(boolean initialized) {
        s_initialized = initialized;
    }

    public Throwable getStartupError() {
        return m_startupError;
    }

    public void setStartupError(Throwable startupError) {
        m_startupError = startupError;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;

        AppBuildConfig.setAppVersion("8.4.918");
        AppBuildConfig.setBuildFlavor("standard");
        AppBuildConfig.setClientVersion(getString(R.string.app_name));
        // the brand the texts name (PlaceholderValues: ${companyName}, else the version stands there)
        AppBuildConfig.setBuildChannel(getString(R.string.app_name));

        AppFacade.setAppHost(new PlatformAdapter());
        utils.AppFacade.setDelegate(new app.attrs.PlatformSession());

        try {
            ConfigStorage.initInstance(this);
        } catch (Throwable ex) {
            Log.e("aTws", "TwsApp: storage init failed", ex);
            setStartupError(new InvalidDataStateException("Configuration storage is not accessible", ex));
            return;
        }

        // The log system reads its settings from the storage, so it starts after it.
        try {
            if (LogThreadManager.getInstance() == null) {
                AppLogManager.init();
            }
        } catch (Throwable ex) {
            // The app can run without its log files; the error goes to the system log.
            Log.e("aTws", "TwsApp: log system init failed", ex);
        }

        try {
            LanguageManager.onAppCreate(this);
        } catch (Throwable ex) {
            Log.e("aTws", "TwsApp: language init failed", ex);
            setStartupError(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ConfigStorage.instance != null) {
            LanguageManager.onConfigurationChanged(this);
        }
    }

    /**
     * Starts the push service and binds to it; the listener (null clears it) is handed to the
     * service once bound, and again on every later call.
     */
    public void startPushService(PushListener listener) {
        m_pushListener = listener;
        PushService service = m_pushConnection;
        if (service != null) {
            service.setListener(listener);
        }
        if (!m_pushBound) {
            Intent intent = new Intent(this, TwsPushService.class);
            m_pushBound = bindService(intent, m_pushServiceConnection, Context.BIND_AUTO_CREATE);
            if (!m_pushBound) {
                Log.w("aTws", "TwsApp: push service could not be bound");
            }
        }
    }

    /** The bound push service, or null while it is not bound. */
    public PushService getPushConnection() {
        return m_pushConnection;
    }

    /** Drops the listener and the binding to the push service. */
    public void disconnectPushHandler() {
        PushService service = m_pushConnection;
        if (service != null) {
            service.setListener(null);
        }
        m_pushListener = null;
        m_pushConnection = null;
        if (m_pushBound) {
            m_pushBound = false;
            unbindService(m_pushServiceConnection);
        }
    }

    /**
     * Registers a runtime receiver; from API 33 it says whether other apps (and the system, for
     * system broadcasts) may send to it.
     */
    public void registerReceiverCompat(BroadcastReceiver receiver, IntentFilter filter, boolean forBroadcast) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, forBroadcast ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
