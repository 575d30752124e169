/*
 * Menu entry that carries the array of banking cards, with a fixed title and a short subtitle from
 * string resources.
 */
package atws.activity.navmenu

import resources.StringResources
import atws.app.R
import cardmodel.Card

class CardsNavMenuItem(internal val cards: Array<Card>) : NavMenuItem2(
        title = StringResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_CARDLIST_TITLE),
        subtitle = StringResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_CARDLIST_TITLE_SHORT)
) {
    fun getCards() = cards
}
