package utils;

import java.io.File;
import java.util.List;

/**
 * CommonUtils2 under the name most callers use, with the few checks only they need.
 */
public abstract class CommonUtils extends CommonUtils2 {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
            "/system/usr/we-need-root/su", "/system/app/Superuser.apk", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    };

    public static boolean isNonEmptyList(List list) {
        return list != null && !list.isEmpty();
    }

    /**
     * True when the build is signed with test keys or an su binary is on the device.
     */
    public static boolean isRooted() {
        String tags = android.os.Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
