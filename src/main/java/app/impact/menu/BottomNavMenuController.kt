/*
 * Fills a bottom navigation view with the items the factory returns for the activity, in the fixed
 * code order, and routes taps to navigation. Construction rebuilds the menu and then refreshes.
 * Refresh rebuilds only when the available codes differ from those shown, selects the item
 * matching the current activity, and reattaches the listeners. Each menu item id is its position
 * in menuItems, so selection looks items up by index.
 */
package app.impact.menu

import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.forEach
import atws.activity.navmenu.NavMenuHandler
import atws.activity.navmenu.NavMenuItem2
import atws.app.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import utils.TwsLocalBroadcastObserver

class BottomNavMenuController(
    contentView: View,
    context: AppCompatActivity,
) : NavMenuHandler(context, true) {
    /**
     * Construction fails at once if the layout has no bottom navigation view.
     */
    private val bottomNav: BottomNavigationView = contentView.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        ?: throw IllegalStateException("Bottom nav menu view was not found")

    private val MENU_ITEM_CODES = arrayOf(
        "IMPACT_MENU_ITEM_HOME",
        "IMPACT_MENU_ITEM_PORTFOLIO",
        "IMPACT_MENU_ITEM_WATCHLIST",
        "IMPACT_MENU_ITEM_FORECASTS",
        "IMPACT_MENU_ITEM_EXPLORE",
        "IMPACT_MENU_ITEM_OPEN_ACCOUNT"
    )

    private val menuItems = mutableListOf<NavMenuItem2>()
    private val visibleCodes = mutableListOf<String>()

    private val itemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item -> onItemSelected(item) }

    init {
        rebuildMenu()
        refresh()
    }

    private fun rebuildMenu() {
        menuItems.clear()
        visibleCodes.clear()
        bottomNav.menu.clear()

        val menuItemsMap = ImpactMenuFactory.getMenuItems(activity)

        // Codes missing from the factory map are skipped. With home and explore missing, the four
        // remaining items get indexes 0 to 3, and visibleCodes keeps the same order.
        menuItems.addAll(MENU_ITEM_CODES.mapNotNull { itemCode ->
            menuItemsMap[itemCode]?.also {
                visibleCodes += itemCode
            }
        })

        menuItems.forEachIndexed { index, item ->
            bottomNav.menu.add(0, index, 0, item.displayName).apply {
                item.iconRes?.let { setIcon(it) }
            }
        }
    }

    private fun attachLongClickListeners() {
        val nav = bottomNav
        val menu = nav.menu
        menu.forEach {
            nav.findViewById<View>(it.itemId)?.setOnLongClickListener { onItemLongClick(it) }
        }
    }

    override fun refresh() {
        // The listener is detached while selectedItemId is set below, so selecting the current
        // activity's item does not trigger navigation.
        bottomNav.setOnNavigationItemSelectedListener(null)
        val menuItemsMap = ImpactMenuFactory.getMenuItems(activity)

        // A rebuild is needed only when some code has appeared in the map or vanished from it,
        // compared with what is shown.
        val needsRebuild = MENU_ITEM_CODES.any { itemCode ->
            (menuItemsMap[itemCode] != null && itemCode !in visibleCodes) ||
                (menuItemsMap[itemCode] == null && itemCode in visibleCodes)
        }

        if (needsRebuild) {
            rebuildMenu()
        }

        menuItems.forEachIndexed { index, item ->
            if (item.matchesActivityClass(activity)) {
                bottomNav.selectedItemId = index
            }
        }
        bottomNav.setOnNavigationItemSelectedListener(itemSelectedListener)
        attachLongClickListeners()
    }

    override fun isHandled(itemCodeName: String): Boolean = itemCodeName in visibleCodes

    private fun onItemSelected(item: MenuItem): Boolean {
        val currentItemId = bottomNav.selectedItemId

        // Tapping the already selected item broadcasts a scroll-up request instead of navigating.
        if (currentItemId == item.itemId) {
            TwsLocalBroadcastObserver.sendBroadcast("atws.SCROLL_UP_ACTION")
        } else if(menuItems.size > item.itemId && menuItems[item.itemId].activityClass != null) {
            navigateOnReady(menuItems[item.itemId])
        }
        // Returning false keeps the view from highlighting the tapped item, which leaves selection
        // to refresh.
        return false
    }

    private fun onItemLongClick(view: View): Boolean {
        // Consumes the long click
        return true
    }
}
