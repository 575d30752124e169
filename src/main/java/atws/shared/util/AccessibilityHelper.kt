/*
 * Exposes static helpers for accessibility state and for the accessibility delegates of views. The
 * listener and state methods look up the system AccessibilityManager from a context that may be
 * null, and do nothing or report false when it is missing. Add and remove should be paired with
 * the same listener instance. Each postSet method queues, through View.post, a call that replaces
 * whatever delegate the view holds, so when several are posted for one view the last one to run
 * wins. setScreenReaderOrder installs its delegate at once, and appendMandatoryHint only edits the
 * content description.
 */
package atws.shared.util

import resources.StringResources
import app.resources.StringIds

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityManager.AccessibilityStateChangeListener

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat

import accessibility.ButtonRoleDelegate
import accessibility.TabRoleDelegate
import accessibility.HeadingRoleDelegate
import accessibility.LinkRoleDelegate
import app.accessibility.ScreenReaderOrderDelegate
import app.accessibility.PausedMarketDataDelegate

import atws.shared.ui.table.TableColumn

object AccessibilityHelper {
    @JvmStatic
    fun addStateListener(context: Context?, listener: AccessibilityStateChangeListener) {
        val accessibilityManager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        accessibilityManager?.addAccessibilityStateChangeListener(listener)
    }

    @JvmStatic
    fun isAccessibilityServiceActive(context: Context?): Boolean {
        val accessibilityManager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return when {
            accessibilityManager == null || !accessibilityManager.isEnabled -> false
            0 == accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).size -> false
            else -> true
        }
    }

    @JvmStatic
    fun removeStateListener(context: Context?, listener: AccessibilityStateChangeListener) {
        val accessibilityManager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        accessibilityManager?.removeAccessibilityStateChangeListener(listener)
    }

    @JvmStatic
    fun postSetButtonRoleDelegate(view: View?) {
        // Posting runs the install after work already queued for the view, and a view that is not
        // yet attached keeps the runnable until it is; a null view does nothing.
        view?.post { setButtonRoleDelegate(view) }
    }

    private fun setButtonRoleDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, ButtonRoleDelegate())
    }

    @JvmStatic
    fun postSetHeadingRoleDelegate(view: View?) {
        view?.post { setHeadingRoleDelegate(view) }
    }

    private fun setHeadingRoleDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, HeadingRoleDelegate())
    }

    @JvmStatic
    fun postSetLinkRoleDelegate(view: View?) {
        view?.post { setLinkRoleDelegate(view) }
    }

    private fun setLinkRoleDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, LinkRoleDelegate())
    }

    @JvmStatic
    fun postSetDefaultDelegate(view: View?) {
        view?.post { setDefaultDelegate(view) }
    }

    private fun setDefaultDelegate(view: View) {
        // A plain AccessibilityDelegateCompat brings back default behaviour and drops any role
        // delegate set earlier on the view.
        ViewCompat.setAccessibilityDelegate(view, AccessibilityDelegateCompat())
    }

    /**
     * Disables auto focus (Talkback), sets the screen reader order for the specified views in the
     * hierarchy of the provided parent view.
     */
    @JvmStatic
    fun setScreenReaderOrder(
        view: View?,
        idsOrderForScreenReader: List<Int>
    ) {
        if (view == null) return

        // Each listed child is taken out of default traversal, and ids with no matching view are
        // skipped; the ordering itself is left to the delegate installed on the parent with the
        // same list.
        idsOrderForScreenReader.forEach { id ->
            val targetView = view.findViewById<View>(id)
            targetView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        ViewCompat.setAccessibilityDelegate(view, ScreenReaderOrderDelegate(idsOrderForScreenReader))
    }

    @JvmStatic
    fun postSetPausedMarketDataDelegate(view: View?) {
        view?.post { setPausedMarketDataDelegate(view) }
    }

    private fun setPausedMarketDataDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, PausedMarketDataDelegate())
    }

    @JvmStatic
    fun postSetTabRoleDelegate(view: View?) {
        view?.post { setTabRoleDelegate(view) }
    }

    private fun setTabRoleDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, TabRoleDelegate())
    }

    @JvmStatic
    fun appendMandatoryHint(view: View?, column: TableColumn) {
        // Only custom columns get the hint, and each call appends it again, so calling twice
        // repeats it.
        if (view != null && column.isCustom()) {
            val contentDescription = view.contentDescription
            val mandatoryHint = StringResources.getString(StringIds.mandatory_hint)
            // A description "Price" becomes "Price" plus a space and the hint, while a null
            // description becomes just the hint.
            view.contentDescription = if (contentDescription == null) mandatoryHint else "$contentDescription $mandatoryHint"
        }
    }
}
