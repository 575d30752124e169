/*
 * Bottom sheet that asks whether to use the quantity from the selected tax lots or the order
 * ticket quantity, then reports the choice back. show() stores both quantities and a tax optimizer
 * id in the arguments. onViewCreated binds the explanatory text, restores the radio selection and
 * labels the buttons, formatting quantities through the parent fragment when it implements
 * QuantityLabelProvider. On Continue, the chosen quantity and the id are posted as a fragment
 * result under RESULT_ID, and the sheet dismisses.
 */
package atws.activity.orders

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.FragmentManager
import resources.StringResources
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.LinkTextView
import atws.shared.util.LinksUtils2

class CloseLotsQuantityBottomSheet : TwsBottomSheetDialogFragment() {

    private var qtySwitchGroup: RadioGroup? = null
    private var closeLotsButton: RadioButton? = null
    private var orderTicketButton: RadioButton? = null

    override fun createContentView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.close_lots_quantity_bottom_sheet, viewGroup, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.requireViewById<LinkTextView>(R.id.tvText).run {
            text = Html.fromHtml(StringResources.getRawString(R.string.CLOSE_LOTS_QUANTITY_DIALOG_TEXT), Html.FROM_HTML_MODE_LEGACY)
            removeLinkUnderlines()
            // Tapping the text runs openTaxCloseLotsFaq as the pre-click action.
            setPreClickAction({ openTaxCloseLotsFaq() }, true)
        }

        qtySwitchGroup = view.requireViewById(R.id.qtySwitchContainer)
        // Restores the radio id stored by onSaveInstanceState; on a first show savedInstanceState
        // is null, so the layout's default check stays.
        savedInstanceState?.getInt(BTN_INDEX_KEY)?.let { qtySwitchGroup?.check(it) }

        closeLotsButton = view.requireViewById(R.id.btnCloseLotsQty)
        orderTicketButton = view.requireViewById(R.id.btnOrderTicketQty)

        view.requireViewById<View>(R.id.btnContinue).setOnClickListener {
            onContinueClicked(this@CloseLotsQuantityBottomSheet, it)
        }
        // This must run after the two buttons are bound, because it writes their labels.
        updateQuantityLabels()
    }

    private fun updateQuantityLabels() {
        // getDouble yields 0.0 when the key is missing, and the value is null only when the sheet
        // has no arguments at all.
        val closeLotsQuantity = arguments?.getDouble(CLOSE_LOTS_QUANTITY_KEY)
        var closeLotsQuantityStr: String? = null

        val orderQuantity = arguments?.getDouble(ORDER_QUANTITY_KEY)
        var orderQuantityStr: String? = null

        val host = parentFragment
        // Without a provider parent, the raw Double is passed to the format string instead, for
        // example 100.0 rather than a formatted label.
        if (host is QuantityLabelProvider) {
            closeLotsQuantityStr = host.formatQuantity(closeLotsQuantity)
            orderQuantityStr = host.formatQuantity(orderQuantity)
        }

        closeLotsButton?.text = StringResources.getString(R.string.USE_QUANTITY_FROM_SELECT_LOTS,
            closeLotsQuantityStr ?: closeLotsQuantity)
        orderTicketButton?.text = StringResources.getString(R.string.USE_QUANTITY_FROM_ORDER_TICKET,
            orderQuantityStr ?: orderQuantity)
    }

    override fun getSubscriptionName() = "CloseLotsQuantityBottomSheet"

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the checked button id and falls back to the close-lots button when the group is
        // unset; if nothing is checked, checkedRadioButtonId is -1 and is saved as is.
        outState.putInt(BTN_INDEX_KEY, qtySwitchGroup?.checkedRadioButtonId ?: R.id.btnCloseLotsQty)
        super.onSaveInstanceState(outState)
    }

    /**
     * Implemented by the parent fragment to turn a quantity into display text; the argument is
     * null when the sheet has no arguments.
     */
    interface QuantityLabelProvider {
        fun formatQuantity(quantity: Double?): String
    }

    companion object {
        const val RESULT_ID = "CloseLotsQuantityBottomSheet.RESULT_ID"
        private const val CLOSE_LOTS_QUANTITY_KEY = "CloseLotsQuantityBottomSheet.CLOSE_LOTS_QUANTITY"
        private const val ORDER_QUANTITY_KEY = "CloseLotsQuantityBottomSheet.ORDER_QUANTITY"
        private const val BTN_INDEX_KEY = "CloseLotsQuantityBottomSheet.BTN_INDEX"

        @JvmStatic
        fun show(manager: FragmentManager, closeLotsQuantity: Double, orderQuantity: Double, taxOptimizerId: String) {
            val closeLotsQuantityBottomSheet = CloseLotsQuantityBottomSheet()
            closeLotsQuantityBottomSheet.arguments = Bundle().apply {
                putDouble(CLOSE_LOTS_QUANTITY_KEY, closeLotsQuantity)
                putDouble(ORDER_QUANTITY_KEY, orderQuantity)
                putString("atws.act.contractdetails.taxOptimizerId", taxOptimizerId)
            }
            closeLotsQuantityBottomSheet.show(manager, "CloseLotsQuantityBottomSheet")
        }

        private fun openTaxCloseLotsFaq() {
            LinksUtils2.openFaqPage("tax_close_lots", null, true)
        }

        private fun onContinueClicked(dialog: CloseLotsQuantityBottomSheet, view: View) {
            dialog.arguments?.let { bundle ->
                bundle.getDouble(if (dialog.closeLotsButton?.isChecked == true) CLOSE_LOTS_QUANTITY_KEY else ORDER_QUANTITY_KEY).let {
                    // Posted to the parent fragment manager, so only a listener registered there
                    // for RESULT_ID receives the order size and tax optimizer id.
                    dialog.parentFragmentManager.setFragmentResult(RESULT_ID, Bundle().apply {
                        putDouble("atws.act.contractdetails.orderSize", it)
                        putString("atws.act.contractdetails.taxOptimizerId", dialog.arguments?.getString("atws.act.contractdetails.taxOptimizerId"))
                    })
                }
            }
            // Dismisses even when there are no arguments, in which case no result is posted.
            dialog.dismiss()
        }
    }
}
