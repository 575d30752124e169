/*
 * A disclaimer bottom sheet for option chains that gives the shared base its layout, accept target
 * and subscription name; it is created by newInstance and looked up by TAG.
 */
package atws.activity.contractdetails4

import atws.activity.combo.BaseOptionChainDisclaimerBottomSheet
import atws.app.R

class OptionChainDisclaimerBottomSheet : BaseOptionChainDisclaimerBottomSheet() {
    override val acceptTarget: Int get() = 195
    override val layoutResId: Int get() = R.layout.option_chain_disclaimer_bottom_sheet
    override fun getSubscriptionName() = "OptionChainDisclaimerBottomSheet"
    companion object {
        @JvmStatic
        val TAG: String = OptionChainDisclaimerBottomSheet::class.java.simpleName

        @JvmStatic
        fun newInstance() = OptionChainDisclaimerBottomSheet()
    }
}
