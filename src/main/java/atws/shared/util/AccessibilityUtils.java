package atws.shared.util;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

/**
 * What the screens need to know about the device's accessibility services.
 */
public final class AccessibilityUtils {

    private AccessibilityUtils() {
    }

    /** An accessibility service (a screen reader, for example) is switched on. */
    public static boolean isAccessibilityServiceActive(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled();
    }
}
