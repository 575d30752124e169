package albevik

/**
 * The user tapped an item of the add-criteria panel: the screen scrolls to the bottom for the
 * learn-more items, and the flags tell which kind of screener the item stands for.
 */
class AddCriteriaPanelItemClickedEvent(
    val scrollToBottom: Boolean,
    val isQuickScreenerClicked: Boolean,
    val isMultiSortScreenerClicked: Boolean
)
