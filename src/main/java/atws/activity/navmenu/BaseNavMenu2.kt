/*
 * Keeps a lazily built, cached map of NavMenuItem2 entries keyed by string, and a list of
 * listeners to tell when the menu changes; subclasses supply the map through buildMenuItems.
 * getMenuItems builds the map once and reuses it until forceRegenerate is passed or refreshMenu
 * clears the cache and notifies listeners, who can then call getMenuItems again to get a rebuilt
 * map. The companion factories chain from createBasicNavItem through createNavItemWithExtra to
 * createNavItem, each filling in defaults, and the last one builds the Intent the item carries.
 */
package atws.activity.navmenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import atws.shared.util.BaseUIUtil
import app.logging.StringUtils
import java.util.concurrent.CopyOnWriteArrayList

abstract class BaseNavMenu2 {
    /**
     * A CopyOnWriteArrayList lets notifyListeners iterate over a snapshot, so a listener may add
     * or remove listeners from inside onMenuChanged without a ConcurrentModificationException.
     */
    private val listeners: MutableList<MenuChangeListener> = CopyOnWriteArrayList<MenuChangeListener>()

    /**
     * Null means not built yet; refreshMenu resets it to null so the next getMenuItems call
     * rebuilds.
     */
    private var cachedMenuItems: Map<String, NavMenuItem2>? = null

    /**
     * Returns map of NavMenuItem2 objects.
     * In case caches is empty (or forceRegenerate is true) will use buildMenuItems().
     */
    fun getMenuItems(context: Context, forceRegenerate: Boolean = false): Map<String, NavMenuItem2> {
        // The map is rebuilt when nothing is cached or the caller forces it; otherwise every call
        // returns the same cached map.
        if (cachedMenuItems == null || forceRegenerate) {
            cachedMenuItems = buildMenuItems(context)
        }
        return cachedMenuItems as Map<String, NavMenuItem2>
    }

    /**
     * Standard implementation for enforcing change on all the subscribed listeners.
     */
    fun notifyListeners() {
        for (listener in listeners) {
            listener.onMenuChanged()
        }
    }

    abstract fun buildMenuItems(context: Context): Map<String, NavMenuItem2>

    fun addListener(listener: MenuChangeListener) {
        // Adding a listener that is already registered has no effect, so each listener is notified
        // once per change.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: MenuChangeListener) {
        listeners.remove(listener)
    }

    interface MenuChangeListener {
        fun onMenuChanged()
    }

    companion object {
        fun createBasicNavItem(context: Context,
                               caption: String,
                               details: String?,
                               iconRes: Int,
                               intentClass: Class<*>?,
                               descriptorName: String? = null,
                               activityIntentClass: Class<*>? = null,
                               openInRoot: Boolean = true,
                               tagIconRes: Int? = null,
        ): NavMenuItem2 {
            return createNavItemWithExtra(
                context, caption, details, iconRes,
                null, intentClass, null, null,
                descriptorName, activityIntentClass, openInRoot,
                null, null, null, tagIconRes
            )
        }

        fun createNavItemWithExtra(context: Context,
                                   caption: String,
                                   details: String?,
                                   iconRes: Int,
                                   badge: NavMenuItem2.CounterBadge?,
                                   intentClass: Class<*>?,
                                   extraKey: String? = null, extraValue: String? = null,
                                   descriptorName: String? = null,
                                   activityIntentClass: Class<*>? = null,
                                   openInRoot: Boolean = true,
                                   collapseLink: String? = null,
                                   religion: String? = null,
                                   badgeIconRes: Int? = null,
                                   tagIconRes: Int? = null,
        ): NavMenuItem2 {
            // The extra goes into a Bundle only when both key and value pass
            // StringUtils.isNotEmpty; with extraKey "tab" and extraValue null no Bundle is made,
            // and the item carries no extra.
            val bundle = if (StringUtils.isNotEmpty(extraKey) && StringUtils.isNotEmpty(extraValue)) {
                Bundle().apply {
                    putString(extraKey, extraValue)
                }
            } else null
            return createNavItem(
                context, caption, details, iconRes,
                badge, intentClass, bundle, descriptorName,
                activityIntentClass, openInRoot, collapseLink,
                religion, badgeIconRes, tagIconRes
            )
        }

        fun createNavItem(context: Context, caption: String, details: String?, iconRes: Int, badge: NavMenuItem2.CounterBadge?, intentClass: Class<*>?, extras: Bundle? = null, descriptorName: String? = null, activityIntentClass: Class<*>? = null, openInRoot: Boolean = true, collapseLink: String? = null, religion: String? = null, badgeIconRes: Int? = null, tagIconRes: Int? = null): NavMenuItem2 {
            // Without an intentClass the item still gets a bare Intent, so the extras below always
            // have a target.
            val intent = if (intentClass != null) BaseUIUtil.createIntentForClass(context, intentClass) else Intent()
            // Set on every item's Intent, true unless the caller passes false.
            intent.putExtra("open_in_root", openInRoot)
            if (collapseLink != null) {
                intent.putExtra("no_collapse", collapseLink)
            }
            if (extras != null) {
                // Merged last, so a key in extras that matches open_in_root or no_collapse
                // replaces the value set above.
                intent.putExtras(extras)
            }
            return NavMenuItem2(caption, details, iconRes, intent, badge, activityIntentClass, null, descriptorName, badgeIconRes, religion, tagIconRes)
        }
    }

    /**
     * Separate method for refreshing the menu - clears the cache and notifies listeners.
     */
    fun refreshMenu() {
        BaseUIUtil.runOnUiThread {
            cachedMenuItems = null
            notifyListeners()
        }
    }
}
