/*
 * Open-account variant of the finish-application sheet for non-clients. It reuses the base button
 * and arguments list with its own layout and title, and fills the message view from a string
 * resource, passing the literal placeholder text "${mobileTws}" to
 * StringResources.stringWithPlaceholder.
 */
package atws.impact.dialogs.openaccount

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import resources.StringResources

class ImpactNonClientOpenAccountBottomSheetDialog : ImpactBaseFinishApplicationBottomSheet() {
    override val titleResId = StringIds.open_account

    @LayoutRes
    override val layoutResId = LayoutIds.non_client_open_account_sheet

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(ViewIds.message).apply {
            setText(StringResources.stringWithPlaceholder(StringIds.non_client_open_account_message, "\${mobileTws}"))
        }
    }

    override fun loggerName() = "ImpactNonClientOpenAccountBottomSheetDialog"

    companion object {
        /**
         * JvmStatic lets Java callers call create() as a static method on the class.
         */
        @JvmStatic
        fun create(): TwsBottomSheetDialogFragment = ImpactNonClientOpenAccountBottomSheetDialog()
    }
}
