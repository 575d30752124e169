package app.accessibility

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
import resources.AndroidResources
import app.resources.StringIds
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Delegate that reacts on screen view text change event. Suppresses such notifications
 * until next unfreezing event. Useful when UI needs to visually react on specific data
 * update while prevent screen reader from reading such updates
 */
internal open class PausedMarketDataDelegate : LoggingAccessibilityDelegate() {

    /**
     * Holds while the host has accessibility focus.
     */
    private val paused = AtomicBoolean(false)
    /**
     * Ensures the paused announcement is made at most once per focus.
     */
    private val announced = AtomicBoolean(false)

    override val tag: String
        get() = "PausedMarketDataAccessibilityDelegate"

    /**
     * Change delegate's state based on [event] type.
     */
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // Each new focus starts a fresh pause and allows one more announcement.
        if (event.eventType == TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            if (logger.isEnabled)
                logger.log(".onPopulateAccessibilityEvent ${event}", true)
            paused.set(true)
            announced.set(false)
        }
        // Clearing focus lets content changes through again.
        if (event.eventType == TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            if (logger.isEnabled)
                logger.log(".onPopulateAccessibilityEvent ${event}", true)
            paused.set(false)
            announced.set(false)
        }

        super.onPopulateAccessibilityEvent(host, event)
    }

    /**
     * Suppress [TYPE_WINDOW_CONTENT_CHANGED] event while focus is held, only after
     * announce such state via [View.announceForAccessibility] method.
     */
    override fun onRequestSendAccessibilityEvent(
        host: ViewGroup,
        child: View,
        event: AccessibilityEvent
    ): Boolean {
        // Only content-change events are held back; every other type passes to super.
        if (event.eventType == TYPE_WINDOW_CONTENT_CHANGED && paused.get()) {
            if (logger.isEnabled)
                logger.log(
                    "Get event about changed content while holding focus. " +
                            "Suppress event processing.",
                    true
                )
            if (!announced.get()) {
                if (logger.isEnabled)
                    logger.log("Announcement about paused data hasn't sent yet. Sending it", true)
                // Set before announcing so a re-entrant content change cannot trigger a second
                // announcement.
                announced.set(true)
                host.announceForAccessibility(
                    AndroidResources.getString(StringIds.StubMessage)
                )
            }
            // Returning false stops the event from going further up the hierarchy.
            return false
        }
        return super.onRequestSendAccessibilityEvent(host, child, event)
    }
}
