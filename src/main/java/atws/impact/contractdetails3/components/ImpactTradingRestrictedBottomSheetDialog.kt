/*
 * Shows trade-ineligibility reasons in a bottom sheet with its own layout. newInstance puts the
 * reasons into the arguments under the TRADING_INELIGIBILITY_REASONS key, and the dismiss view
 * closes the sheet.
 */
package atws.impact.contractdetails3.components

import android.os.Bundle
import android.view.View
import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog
import atws.app.R

class ImpactTradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {

    override fun getLayoutId() = R.layout.impact_trading_restriction_bottom_sheet_dialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is attached after super so the layout is inflated; the layout must contain
        // R.id.dismiss, since a null lookup result would throw here.
        view.findViewById<View>(R.id.dismiss).setOnClickListener { onDismissClicked(it) }
    }

    override fun getLogName() = "ImpactTradingRestrictedBottomSheetDialog"

    private fun onDismissClicked(view: View) {
        dismiss()
    }

    companion object {
        @JvmStatic
        fun newInstance(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog {
            val dialog = ImpactTradingRestrictedBottomSheetDialog()
            val bundle = Bundle()
            bundle.putCharSequence("TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons)
            dialog.arguments = bundle
            return dialog
        }
    }
}
