/*
 * Describes one navigation menu entry: its texts, icons, badge, the activity or intent it opens,
 * an optional click action and links data. Entries are compared by title alone. The matching
 * methods tell whether an open activity is the screen this entry leads to, by the hosted main
 * fragment for fragment hosts and by the intent's component otherwise. Badges return the text to
 * draw, or null for no badge, reading live state on each call.
 */
package atws.activity.navmenu

import resources.StringResources
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.attrs.Client
import app.http2.CqeManager
import app.logging.StringUtils
import app.nav.AppFacade
import atws.activity.base.FragmentHostActivity
import atws.app.R
import links.LinkType
import links.LinksDescriptor
import ssoserver.SsoAction

/**
 * Navigation menu item. descriptorId defaults to the text "NULL", not null, when not given.
 * index is set on items built from the links helper (their position there) and null on the others.
 */
open class NavMenuItem2(
        val title: String? = null, private val subtitle: String? = null,
        private val iconResId: Int? = null,
        val intent: Intent? = null,
        val badge: CounterBadge? = null,
        val activityClass: Class<*>? = null,
        private val ssoServer: SsoAction? = null,
        val descriptorId: String? = "NULL",
        @DrawableRes private val badgeIconResId: Int? = null,
        private val sectionKey: String? = null,
        private val tagIconResId: Int? = null,
        private val trailingInfo: LinkType? = null,
        private val linksDescriptor: LinksDescriptor? = null,
        private val onClick: Runnable? = null,
        val index: Int? = null
) {

    /**
     * Ten-argument constructor: tag icon, trailing info, links descriptor and click action become
     * null, and index stays null.
     */
    constructor(
            title: String?, subtitle: String?,
            iconResId: Int?,
            intent: Intent?,
            badge: CounterBadge?,
            activityClass: Class<*>?,
            ssoServer: SsoAction?,
            descriptorId: String?,
            badgeIconResId: Int?,
            sectionKey: String?
    ) : this(title, subtitle, iconResId, intent, badge, activityClass, ssoServer, descriptorId, badgeIconResId, sectionKey,
            null, null, null, null)


    fun getSectionKey(): String? {
        return sectionKey
    }


    fun getOnClick(): Runnable? {
        return onClick
    }

    @DrawableRes
    fun getBadgeIconRes(): Int? {
        return badgeIconResId
    }

    fun getLinksDescriptor(): LinksDescriptor? {
        return linksDescriptor
    }

    /**
     * Two entries are equal whenever their titles match, whatever their intents or icons differ
     * in.
     */
    override fun equals(other: Any?): Boolean {
        when (other) {
            !is NavMenuItem2 -> return false
            else -> return StringUtils.equal(title, other.title)
        }
    }

    override fun hashCode(): Int {
        var result = title?.hashCode() ?: 0
        // hashCode depends only on the title, matching equals; a null title gives 31.
        result = 31 + result
        return result
    }

    fun getTrailingInfo(): LinkType? {
        return trailingInfo
    }


    fun matchesActivity(activity: Activity): Boolean {
        when (activity) {
            is FragmentHostActivity -> {
                return activity.getMainFragment()?.let {
                    // With a section key, the fragment's subtitle must also equal it, so one
                    // fragment class can back several entries; with no key the class match alone
                    // decides. A host with no main fragment never matches.
                    it.javaClass.name == activityClass?.name && sectionKey?.let { sectionKey -> sectionKey == it.getSubtitle() } ?: true
                } ?: false
            }
            else -> {
                return activity.localClassName == intent?.component?.className
            }
        }
    }

    /**
     * Like matchesActivity, but the section key is ignored.
     */
    fun matchesActivityClass(activity: Activity): Boolean {
        when (activity) {
            is FragmentHostActivity -> {
                return activity.getMainFragment()?.let {
                    it.javaClass.name == activityClass?.name
                } ?: false
            }
            else -> {
                return activity.localClassName == intent?.component?.className
            }
        }
    }


    open fun loadIcon(context: Context, onSuccess: Observer<in Drawable?>?) {
        // Delivers the result at once; the observer gets null when no icon resource is set.
        onSuccess?.onChanged(iconRes?.let { ContextCompat.getDrawable(context, it) })
    }

    val displayName: String?
        get() = subtitle ?: title

    val iconRes: Int?
        get() = iconResId

    fun getTrailingIconRes() = tagIconResId

    fun getSsoServer(): SsoAction? {
        return ssoServer
    }

    interface CounterBadge {
        fun getText(): String?
    }

    abstract class AbstractCounterItem(private val label: String?) : CounterBadge {
        override fun getText(): String? {
            // Shows the shared NEW label while the subclass reports the feature as new, otherwise
            // no badge.
            return if (isNew()) StringResources.getString(R.string.NEW_ALL_CAPS) else null
        }

        abstract fun isNew(): Boolean

        fun getLabel(): String? = label

        /**
         * Records the label as shown in the feature hints, the same store NewBadgeItem and
         * TradeWorldwideItem query; does nothing without a label.
         */
        fun markSeen() {
            label?.let { Client.getInstance2().getFeatureHints().markShown(it) }
        }
    }

    class NewBadgeItem(descriptorId: String) : AbstractCounterItem(descriptorId) {
        override fun isNew(): Boolean {
            return Client.getInstance2().getFeatureHints().shouldShow(getLabel())
        }
    }

    /**
     * With no label, markSeen does nothing. The badge shows the pending portal task count only
     * while it is above zero.
     */
    class PositionsCounterItem : AbstractCounterItem(null) {
        override fun getText(): String? {
            // For example, a task count of 3 gives the text 3, while a count of 0 gives null and
            // no badge.
            return if (isNew())
                CqeManager.getCqeManager().getState().taskCount.toString()
            else null
        }

        override fun isNew(): Boolean {
            return CqeManager.getCqeManager().getState().taskCount > 0
        }
    }

    /**
     * A fixed label serves as its feature hint key, so isNew and markSeen use the same key.
     */
    class TradeWorldwideItem() : AbstractCounterItem("TRADE_WORLDWIDE") {
        override fun isNew(): Boolean {
            return Client.getInstance2().getFeatureHints().shouldShow(getLabel())
        }
    }

    /**
     * Marks the pending portal tasks entry while the portal reports tasks that wait for the user.
     */
    class PendingTasksHandler : CounterBadge {
        override fun getText(): String? {
            return if (CqeManager.getCqeManager().getState().hasTasks()) StringResources.getString(R.string.NEW_ALL_CAPS) else null
        }
    }

    class InboxCounterItem() : CounterBadge {
        override fun getText(): String? {
            // Shows the FYI count as text while above zero, for example 5 gives 5; zero or less
            // gives no badge.
            return AppFacade.getTradingIntents().model.counters.inNutshellFyiCounterHandler().fyiState.let { if (it > 0) it.toString() else null }
        }
    }
}
