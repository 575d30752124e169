package atws.shared.ui

import resources.StringResources
import app.resources.DimenRes

/**
 * The end button is required and the start button is optional. titleStartMargin is read as pixels
 * when each instance is built.
 */
data class BottomSheetHeaderViewHolderBindParams(

    /**
     * Params of optional action button to the start edge of view.
     */
    val actionButtonStartBindParams: ActionButtonBindParams? = null,
    /**
     * Params of optional action button to the end edge of view.
     */
    val actionButtonEndBindParams: ActionButtonBindParams,

    val title: String,
    val titleStartMargin: Int = StringResources.getDimensionPixelSize(DimenRes.bottomSheetTitleStartMargin)
) {

    /**
     * The listener takes no arguments, so any data it needs must be captured when it is created.
     */
    data class ActionButtonBindParams(
        val actionButtonText: String,
        val actionButtonClickListener: () -> Unit
    )
}
