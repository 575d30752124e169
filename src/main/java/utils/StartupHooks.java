package utils;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

/**
 * Points of the app start worth a log line.
 */
public abstract class StartupHooks {
    /**
     * Logs how long after the process start the startup screen was made.
     */
    public static void onStartupScreenCreated() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            long millis = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
            CommonUtils2.logWithFlag("Startup screen created " + millis + " ms after process start", true);
        } else {
            CommonUtils2.logWithFlag("Startup screen created", true);
        }
    }
}
