/*
 * Shows a notice before the conversion preview; either button closes it and opens the preview
 * sheet. The don't-show-again button also records a dismissal under "converter_alert" in the
 * persistent store.
 */
package atws.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.nav.AppFacade
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class ImpactCurrencyConverterAlertBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_currency_converter_alert_bottom_sheet_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.dont_show_again).setOnClickListener {
            // If the persistent store is null, nothing is recorded, but the preview still opens.
            AppFacade.getPersistentStore()?.markDismissed("converter_alert")
            showPreview()
        }
        view.findViewById<View>(R.id.continue_button).setOnClickListener {
            showPreview()
        }
    }

    private fun showPreview() {
        // This sheet is dismissed before the preview opens in the same parent fragment manager,
        // under the tag that the activity's updatePreview and updatePreviewSymbol search for.
        dismiss()
        ImpactConverterPreviewBottomSheetDialog.create().show(parentFragmentManager, "atws.impact.converter.ImpactConverterPreviewBottomSheetDialog")
    }

    override fun getSubscriptionName() = "ImpactCurrencyConverterAlertBottomSheetDialog"

    companion object {
        fun create(): TwsBottomSheetDialogFragment = ImpactCurrencyConverterAlertBottomSheetDialog()
    }
}
