package app.sched

import android.content.Context
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import app.renbedex.TextAutoSizer

/**
 * Accessibility helpers for text scaling and TalkBack announcements.
 */
internal object AccessibilityHelper {

    /**
     * Applies auto-sizing to the text view when the font scale is above normal.
     */
    fun applyFontScale(textView: TextView) {
        val fontSizeScale = textView.context.resources.configuration.fontScale
        // 1.0 is the normal font scale. At 1.3 the text is auto-sized; at 1.0 or below it keeps
        // its size.
        if (fontSizeScale > 1) { // no-op unless font size > normal
            TextAutoSizer.applyAutoSize(textView, fontSizeScale)
        }
    }

    /**
     * Announces guidance text to accessibility services.
     *
     * Uses two mechanisms:
     * - API 30+ (Android 11): sets View.stateDescription
     * - API < 30 (Android 10 and below): uses announceForAccessibility() method
     */
    fun announceText(text: String, targetView: View) {
        // stateDescription exists only from API 30. Older versions fall back to an immediate
        // spoken announcement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+
            targetView.stateDescription = text
        } else { // Android 10 and below
            targetView.announceForAccessibility(text)
        }
    }

    /**
     * Checks if touch exploration (TalkBack) is currently enabled.
     */
    fun isTouchExplorationEnabled(context: Context): Boolean {
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // A missing AccessibilityManager counts as disabled. Touch exploration is reported only
        // while the manager is enabled.
        return accessibilityManager?.isEnabled == true && accessibilityManager.isTouchExplorationEnabled
    }
}
