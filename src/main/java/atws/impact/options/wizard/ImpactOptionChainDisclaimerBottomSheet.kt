/*
 * Bottom sheet that shows the option chain disclaimer from its own layout. show() does nothing
 * once the dialog id returned by acceptTarget has been acknowledged, so calls made after
 * acceptance display nothing.
 */
package atws.impact.options.wizard

import androidx.fragment.app.FragmentManager
import atws.activity.combo.BaseOptionChainDisclaimerBottomSheet
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.dialog3.MessageDialog

class ImpactOptionChainDisclaimerBottomSheet : BaseOptionChainDisclaimerBottomSheet() {

    override fun show(manager: FragmentManager, tag: String?) {
        // Skip showing once the disclaimer has been acknowledged
        if (!MessageDialog.isAcknowledgedId(acceptTarget))
            super.show(manager, tag)
    }

    companion object {

        /**
         * Class simple name, usable as the fragment tag when calling show.
         */
        val tag = ImpactOptionChainDisclaimerBottomSheet::class.java.simpleName

        fun newInstance(): TwsBottomSheetDialogFragment {
            return ImpactOptionChainDisclaimerBottomSheet()
        }
    }

    override fun getLogTag() = "ImpactOptionChainDisclaimerBottomSheet"

    override val acceptTarget: Int get() = 192

    override val layoutResId: Int get() = R.layout.impact_option_chain_disclaimer_bottom_sheet
}
