package atws.activity.screenersv2.eldero

/**
 * One of the user's saved screeners in the saved screeners list.
 */
data class SavedScreenerItem(
    private val savedScreenerId: String,
    val name: String
) : ISavedScreenerItem {

    override fun getId(): String = savedScreenerId

    override fun getItemType(): ISavedScreenerItem.ItemType = ISavedScreenerItem.ItemType.SAVED_SCREENER
}
