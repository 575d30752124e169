/*
 * The expanded body of the discover group, whose tertiary items are the discover containers.
 * Reading the tertiary items registers its observer on DiscoverContainers. The observer copies
 * each delivered list into the list held by the parent class and redraws this item. unregister is
 * called from the parent's collapse.
 */
package app.discover

import android.content.Context
import androidx.lifecycle.Observer
import atws.activity.navmenu.BaseNavMenu
import atws.activity.navmenu.NavMenuGroupItem
import atws.activity.navmenu.NavMenuItem
import atws.activity.navmenu.NavMenuItem2

class ExpandedMenuItem(private val context: Context, navigationDrawer: BaseNavMenu) : NavMenuGroupItem(NavMenuItem.Type.EXPANDED, null) {
    private val observer = ExpandedMenuObserver(navigationDrawer)
    override fun getTertiaryItems(): List<NavMenuItem2> {
        DiscoverContainers.observe(context, observer)
        return super.getTertiaryItems()
    }

    fun unregister() {
        DiscoverContainers.removeObserver(observer)
    }

    inner class ExpandedMenuObserver(private val drawer: BaseNavMenu) : Observer<List<NavMenuItem2>> {
        override fun onChanged(menuItems: List<NavMenuItem2>) {
            // Bypasses the override so the observer is not registered again
            val list = super@ExpandedMenuItem.getTertiaryItems() as MutableList<NavMenuItem2>
            // Clearing first makes each delivery replace the entries instead of adding to them, so
            // repeated deliveries leave no duplicates.
            list.clear()
            list.addAll(menuItems)
            drawer.notifyItemChanged(this@ExpandedMenuItem)
        }
    }
}
