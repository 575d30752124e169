/*
 * Turns a CardsNavMenuItem's cards into an expandable menu group whose children are
 * DebitCardMenuItem wrappers built once at construction.
 */
package atws.activity.navmenu

class ExpandableCardMenuItem(menuItemDebitCardHolder: CardsNavMenuItem) : NavMenuGroupItem(NavMenuItem.Type.EXPANDABLE, menuItemDebitCardHolder) {

    private val children = menuItemDebitCardHolder.cards.map { DebitCardMenuItem(it) }

    override fun getChildren(): List<NavMenuItem> = children

    override fun getChildCount(): Int = children.size
}
