/*
 * Wraps every AccessibilityDelegateCompat callback it overrides with a log line, then hands the
 * call to the base implementation unchanged and returns whatever it returns. One logger, prefixed
 * with the tag and this instance's hash code, is created at construction and shared by all the
 * overrides, so output from different delegate instances can be told apart. Subclasses add
 * behaviour by overriding a callback and calling super, which keeps the logging.
 */
package app.accessibility

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import app.logging.Logger
import utils.PrefixedLogger2

/**
 * Logging delegate: logs every accessibility callback before passing it on.
 */
@Suppress("MemberVisibilityCanPrivate")
internal abstract class LoggingAccessibilityDelegate @JvmOverloads constructor(private val tagName: String? = null) :
    AccessibilityDelegateCompat() {

    // The prefix uses the overridable tag, so subclasses log under their own name.
    private val delegateLogger: Logger = PrefixedLogger2("${tag}@${this.hashCode()}")

    /**
     * Subclasses may override this, but the callbacks in this class always log through
     * delegateLogger, so a replacement logger only affects subclass code that reads logger.
     */
    open val logger: Logger
        get() = delegateLogger

    /**
     * Read while delegateLogger is being built in the constructor, so an override must return a
     * value that does not depend on subclass fields, which are still unset then; a null tagName
     * falls back to the fixed default.
     */
    open val tag: String
        get() = tagName ?: "LoggedAccessibilityDelegate"

    override fun dispatchPopulateAccessibilityEvent(
        host: View,
        event: AccessibilityEvent
    ): Boolean {
        // Checking isEnabled first skips building the message, including the event's string form,
        // when logging is off; every callback below repeats this pattern.
        if (delegateLogger.isEnabled) {
            delegateLogger.log(
                ".dispatchPopulateAccessibilityEvent. viewId=${host.id}, event=${event}",
                true
            )
        }
        // The base result is passed back untouched, so this class never changes whether the event
        // counts as handled.
        return super.dispatchPopulateAccessibilityEvent(host, event)
    }

    /**
     * Only logs; the provider still comes from the base implementation.
     */
    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat? {
        if (delegateLogger.isEnabled) {
            delegateLogger.log(".getAccessibilityNodeProvider. viewId=${host.id}", true)
        }
        return super.getAccessibilityNodeProvider(host)
    }

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (delegateLogger.isEnabled) {
            delegateLogger.log(
                ".onInitializeAccessibilityEvent. viewId=${host.id}, event=${event}",
                true
            )
        }
        super.onInitializeAccessibilityEvent(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        if (delegateLogger.isEnabled) {
            delegateLogger.log(
                ".onInitializeAccessibilityNodeInfo. viewId=${host.id}, info=${info}",
                true
            )
        }
        super.onInitializeAccessibilityNodeInfo(host, info)
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (delegateLogger.isEnabled) {
            delegateLogger.log(
                ".onPopulateAccessibilityEvent. viewId=${host.id}, event=${event}",
                true
            )
        }
        super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(
        host: ViewGroup,
        child: View,
        event: AccessibilityEvent
    ): Boolean {
        if (delegateLogger.isEnabled) {
            delegateLogger.log(
                ".onRequestSendAccessibilityEvent. viewId=${host.id}, childId=${child.id}, event=${event}",
                true
            )
        }
        // The base value is returned as is, so a subclass can block an event by returning false
        // before reaching super, as PausedMarketDataDelegate does for content changes while
        // paused.
        return super.onRequestSendAccessibilityEvent(host, child, event)
    }

    override fun performAccessibilityAction(
        host: View,
        action: Int,
        args: Bundle?
    ): Boolean {
        if (delegateLogger.isEnabled) {
            delegateLogger.log(
                ".performAccessibilityAction, viewId=${host.id}  action=${action}, args=${args}",
                true
            )
        }
        // The action id and args are logged raw; the action itself is still carried out by the
        // base class.
        return super.performAccessibilityAction(host, action, args)
    }

    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        if (delegateLogger.isEnabled) {
            delegateLogger.log(
                ".sendAccessibilityEvent, viewId=${host.id} eventType=${eventType}",
                true
            )
        }
        super.sendAccessibilityEvent(host, eventType)
    }

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
        if (delegateLogger.isEnabled) {
            delegateLogger.log(
                ".sendAccessibilityEventUnchecked. viewId=${host.id}, event=${event}",
                true
            )
        }
        super.sendAccessibilityEventUnchecked(host, event)
    }

    companion object

}
