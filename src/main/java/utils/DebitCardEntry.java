package utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The device as the root check inspects it: its installed packages and whether it is a
 * developer's device.
 */
public class DebitCardEntry {
    private final Context context;

    public DebitCardEntry(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A debug build of the app runs here.
     */
    public boolean isDebugDevice() {
        return ConfigHolder.getInstance().isDebugMode();
    }
}
