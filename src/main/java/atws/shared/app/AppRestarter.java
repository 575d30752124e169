package atws.shared.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import atws.app.TwsApp;

import utils.CommonUtils2;

/**
 * Restarts the app: the launcher activity is started again, and with a process restart the
 * platform is torn down and the process ends first. A restart can also be requested and carried
 * out later by the login screen.
 */
public class AppRestarter {
    private static final long RELAUNCH_DELAY_MS = 300;

    private static volatile BaseTwsPlatform s_platform;
    private static volatile boolean s_restartPending;
    private static volatile boolean s_restartRequested;

    /** The platform that a process restart tears down. */
    public static void register(BaseTwsPlatform platform) {
        s_platform = platform;
    }

    /** True once a restart has begun; the launcher then stays where it is. */
    public static boolean isRestartPending() {
        return s_restartPending;
    }

    public static boolean isRestartRequested() {
        return s_restartRequested;
    }

    public static void setRestartRequested(boolean requested) {
        s_restartRequested = requested;
    }

    public static void resetState() {
        s_restartPending = false;
        s_restartRequested = false;
    }

    /** Carries out a requested restart, if there is one. */
    public static void restart() {
        if (s_restartRequested) {
            s_restartRequested = false;
            restart(true);
        }
    }

    public static void restart(boolean restartProcess) {
        restartWithData(restartProcess, null);
    }

    /**
     * Starts the launcher again with the given link data. With restartProcess the launch is
     * scheduled, the platform torn down and the process ended; without it only the screens are
     * restarted, on the running platform.
     */
    public static void restartWithData(boolean restartProcess, Uri data) {
        if (s_restartPending) {
            CommonUtils2.logWarning("AppRestarter: restart already pending");
            return;
        }
        Context context = TwsApp.getInstance();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            CommonUtils2.logError("AppRestarter: no launcher activity, restart is not possible");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (data != null) {
            intent.setData(data);
        }
        CommonUtils2.logWithFlag("AppRestarter.restart(restartProcess=" + restartProcess + ", data=" + data + ")", true);
        if (restartProcess) {
            s_restartPending = true;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RELAUNCH_DELAY_MS, pendingIntent);
            BaseTwsPlatform platform = s_platform;
            if (platform != null) {
                platform.destroyApp(true, true, true);
            } else {
                BaseTwsPlatform.exitVm();
            }
        } else {
            context.startActivity(intent);
        }
    }
}
