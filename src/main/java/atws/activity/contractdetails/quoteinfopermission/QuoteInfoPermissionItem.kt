package atws.activity.contractdetails.quoteinfopermission

import styledtext.StyledText

/**
 * A row of the quote info and permissions list: an icon (a resource, else an icon url, with an
 * optional state icon over it), a title and description, and an info icon that shows infoTitle
 * and infoContent.
 */
internal data class QuoteInfoPermissionItem(
    val itemId: String,
    val iconUrl: String?,
    val statefulIconUrl: String?,
    val iconRes: Int?,
    val title: StyledText?,
    val titleColor: Int,
    val description: StyledText?,
    val infoTitle: String?,
    val isClickable: Boolean,
    val infoContent: String? = null
) : IQuoteInfoPermissionItem {
    override fun getId(): String = itemId

    override fun getItemType(): IQuoteInfoPermissionItem.ItemType = IQuoteInfoPermissionItem.ItemType.QUOTE_INFO_PERMISSION
}
