package atws.shared.util;

import android.content.Context;

/**
 * The device's screen, as ScreenMetrics measures it.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /** The screen is higher than wide. */
    public static boolean isPortraitMetrics(Context context) {
        return ScreenMetrics.isPortraitMetrics(context);
    }
}
