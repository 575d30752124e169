/*
 * A selectable entry holding only an id, always of type NEW_LABEL.
 */
package atws.activity.screenersv2.predefinedtab

data class NewLabelItem(override val id: String) : ISelectableScreenerItem {
    override val itemType: ISelectableScreenerItem.ItemType
        get() = ISelectableScreenerItem.ItemType.NEW_LABEL
}
