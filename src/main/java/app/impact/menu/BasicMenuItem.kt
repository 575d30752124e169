package app.impact.menu

import atws.activity.navmenu.NavMenuItem

/**
 * A leaf entry: it has no children, so getChildren() returns null and the child count is zero.
 */
open class BasicMenuItem @JvmOverloads constructor(val holder: MenuItemBasicHolder, private val type: NavMenuItem.Type = NavMenuItem.Type.BASIC_IMPACT) : NavMenuItem {
    override fun getChildren(): List<NavMenuItem>? {
        return null
    }

    override fun getChildCount() = 0
    override fun getType(): NavMenuItem.Type {
        return type
    }
}
