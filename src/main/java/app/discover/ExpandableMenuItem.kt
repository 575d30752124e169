/*
 * A drawer group entry whose title comes from a string resource and whose single child, an
 * ExpandedMenuItem, shows the discover containers. Reading its data registers its observer on
 * DiscoverContainers, and collapse removes both the child's observer and its own. When the
 * container list arrives, an empty list refreshes the whole drawer, while a non-empty list redraws
 * only this entry.
 */
package app.discover

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.Observer
import atws.activity.navmenu.BaseNavMenu
import atws.activity.navmenu.NavMenuGroupItem
import atws.activity.navmenu.NavMenuItem
import atws.activity.navmenu.NavMenuItem2

class ExpandableMenuItem(private val context: Context, navigationDrawer: BaseNavMenu, @StringRes menuTitle: Int) : NavMenuGroupItem(
    NavMenuItem.Type.EXPANDABLE, NavMenuItem2(context.getString(menuTitle), null, null, null, null, null, null, "NULL", null, null)) {
    private val observer = ExpandableMenuObserver(navigationDrawer)
    private val childItems = listOf(ExpandedMenuItem(context, navigationDrawer))
    override fun getChildren(): List<ExpandedMenuItem> {
        return childItems
    }

    override fun getData(): NavMenuItem2 {
        // Runs on every read of the data, but LiveData ignores observeForever for an observer that
        // is already registered forever, so no duplicate is added.
        DiscoverContainers.observe(context, observer)
        return super.getData()!!
    }

    fun collapse() {
        childItems[0].unregister()
        DiscoverContainers.removeObserver(observer)
    }

    override fun getChildCount(): Int {
        return childItems.size
    }

    inner class ExpandableMenuObserver(private val drawer: BaseNavMenu) : Observer<List<NavMenuItem>> {
        override fun onChanged(menuItems: List<NavMenuItem>) {
            if (menuItems.isEmpty()) {
                drawer.refresh()
            } else {
                drawer.notifyItemChanged(this@ExpandableMenuItem)
            }
        }
    }
}
