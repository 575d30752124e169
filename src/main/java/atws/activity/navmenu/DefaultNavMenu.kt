/*
 * Singleton menu that checks ConfigStorage on every build to pick its item source: NavMenuBuilder2
 * when the new menu is enabled, AccountMenuItems otherwise. BaseNavMenu2 caches the result.
 */
package atws.activity.navmenu

import android.content.Context
import atws.activity.navmenu.accountmenu.AccountMenuItems
import atws.shared.persistent.ConfigStorage

object DefaultNavMenu : BaseNavMenu2() {

    override fun buildMenuItems(context: Context): Map<String, NavMenuItem2> {
        return if (ConfigStorage.instance.isNewNavMenuEnabled)
            NavMenuBuilder2.buildMenuItems2(context)
        else AccountMenuItems.buildAccountMenuItems(context)
    }

    val isFeatureEnabled: Boolean
        get() = NavMenuBuilder2.isLorvaViaMenuAdded

    fun getIndexFor(link: String?): Int {
        return NavMenuBuilder2.getIconResForLink(link)
    }
}
