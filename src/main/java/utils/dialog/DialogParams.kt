package utils.dialog

import app.resources.StringIds
import resources.StringResources

/**
 * Dialog presets of the order screens.
 */
object DialogParams {
    /**
     * Asks before leaving an order ticket whose parameters the other ticket cannot keep.
     */
    @JvmStatic
    fun unsupportedOrderParameters() = TwsDialogFragmentParams(
        id = "UNSUPPORTED_ORDER_TICKET_PARAMETERS",
        desc = StringResources.getString(StringIds.YOUR_CHANGES_WILL_BE_LOST),
    )
}
