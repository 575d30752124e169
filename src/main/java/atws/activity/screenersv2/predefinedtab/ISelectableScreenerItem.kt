/*
 * Entries of the screener picker; SelectableScreenerItem always reports REGULAR, and NEW_LABEL is
 * the other type.
 */
package atws.activity.screenersv2.predefinedtab

interface ISelectableScreenerItem {
    enum class ItemType(val id: Int) {
        REGULAR(0),
        NEW_LABEL(1);
    }

    val itemType: ItemType

    val id: String
}
