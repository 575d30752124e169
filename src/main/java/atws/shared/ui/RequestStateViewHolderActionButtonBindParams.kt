package atws.shared.ui

/**
 * When useNegativeColor is true, the text goes on the secondary button instead of the primary one.
 */
data class RequestStateViewHolderActionButtonBindParams(
    val actionText: String,
    val useNegativeColor: Boolean = false,
    /** The end-of-feed button keeps a margin around it. */
    val isMarginSet: Boolean = false,
    val onActionButtonClicked: () -> Unit
)
