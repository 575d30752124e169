package atws.shared.app;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import app.buildinfo.AppBuildConfig;

import atws.app.TwsApp;
import atws.shared.persistent.ConfigStorage;

import java.util.Locale;

import utils.BuildFlavor;
import utils.CommonUtils2;
import utils.ConfigHolder;

/**
 * Facts about the installed app and the device it runs on, for logs and for the requests that
 * name the client.
 */
public class AppPlatformInfo {
    /** Set once the start of the app has been logged. */
    public static volatile boolean initialized;

    /** The app was built debuggable. */
    public static boolean isDebugBuild() {
        ApplicationInfo info = TwsApp.getInstance().getApplicationInfo();
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** A white-label build (any flavour but the standard ones). */
    public static boolean isWhiteLabelEnabled() {
        return BuildFlavor.isWL();
    }

    /** The app runs under a test harness or an automated driver. */
    public static boolean isRunByRc() {
        return ActivityManager.isRunningInTestHarness() || ActivityManager.isUserAMonkey();
    }

    /** The country of the device's locale. */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /** The partner region the user selected, null when none is stored. */
    public static String selectedProviderCode() {
        String code = ConfigStorage.instance != null ? ConfigStorage.instance.getPartnerRegion() : null;
        return code != null && !code.isEmpty() ? code : null;
    }

    /** The message with the memory the app uses, as it is logged. */
    public static String logMemory(String message) {
        Runtime runtime = Runtime.getRuntime();
        long usedMb = (runtime.totalMemory() - runtime.freeMemory()) >> 20;
        long maxMb = runtime.maxMemory() >> 20;
        String text = message + " [memory " + usedMb + "/" + maxMb + " MB]";
        CommonUtils2.logWithFlag(text, true);
        return text;
    }

    /** Logs what this start runs: version, build, flavour, device and OS. */
    public static void logAppStartup() {
        ConfigHolder holder = ConfigHolder.getInstance();
        CommonUtils2.logWithFlag("App start: version=" + AppBuildConfig.getAppVersion()
                + " build=" + (holder != null ? holder.getBuildId() : null)
                + " flavor=" + AppBuildConfig.getBuildFlavor()
                + " debug=" + isDebugBuild()
                + " device=" + Build.MANUFACTURER + " " + Build.MODEL
                + " android=" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
                + " locale=" + Locale.getDefault(), true);
        logMemory("App start");
        initialized = true;
    }
}
