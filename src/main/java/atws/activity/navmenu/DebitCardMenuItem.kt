/*
 * Wraps a Card as a childless navigation menu item, typed DEBIT_CARD unless a caller passes
 * another type.
 */
package atws.activity.navmenu

import cardmodel.Card

class DebitCardMenuItem(card: Card, type: NavMenuItem.Type = NavMenuItem.Type.DEBIT_CARD) : Card(card), NavMenuItem {

    private val itemType: NavMenuItem.Type = type

    override fun getChildren(): List<NavMenuItem>? = null

    override fun getChildCount(): Int = 0

    override fun getType(): NavMenuItem.Type = itemType
}
