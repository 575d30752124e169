/*
 * Expandable menu group built on a two-factor holder; its only child is a help item sharing that
 * holder, so the child count is always one.
 */
package atws.activity.navmenu

import android.content.Context

class ExpandableTwoFactorItem(menuItemTwoFactorHolder: MenuItemTwoFactorHolder, context: Context) : NavMenuGroupItem(NavMenuItem.Type.EXPANDABLE, menuItemTwoFactorHolder) {

    private val items: List<TwoFactorHelpItem> = listOf(
            TwoFactorHelpItem(context, menuItemTwoFactorHolder)
    )

    override fun getChildren() = items

    override fun getChildCount() = items.size
}
