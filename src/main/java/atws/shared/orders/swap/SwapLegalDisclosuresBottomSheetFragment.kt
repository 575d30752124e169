/*
 * Shows swap legal disclosure text, rendered from HTML, in a bottom sheet. show stores the
 * isExchange choice in the fragment arguments under a private key. createContentView reads it
 * back, defaulting to false, and picks among the exchange, paper-mode and standard disclosures.
 */
package atws.shared.orders.swap

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import resources.StringResources
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import atws.shared.ui.TwsBottomSheetDialogFragment
import control.Control

class SwapLegalDisclosuresBottomSheetFragment  : TwsBottomSheetDialogFragment() {

    companion object {
        private const val EXCHANGE_DISCLOSURE_FLAG : String = "atws.mfund.exchange.disclosure.isexchange"
    fun show(fragmentManager: FragmentManager, isExchange : Boolean) {
        val f = SwapLegalDisclosuresBottomSheetFragment()
        val bundle = Bundle()
        bundle.putBoolean(EXCHANGE_DISCLOSURE_FLAG, isExchange)
        f.arguments = bundle
        // The sheet is shown with an empty tag.
        f.show(fragmentManager, "")
    }}



    override fun createContentView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        val v = layoutInflater.inflate(LayoutIds.swap_legal_disclosures, viewGroup, false)
        val isExchange = requireArguments().getBoolean(EXCHANGE_DISCLOSURE_FLAG, false)
        v.findViewById<TextView>(ViewIds.disclosure_text).setText(
               Html.fromHtml(
               StringResources.getFormatted(when {
                  isExchange -> StringIds.swap_exchange_disclosure
                  Control.isPaperMode() -> StringIds.swap_disclosure_paper
                  else -> StringIds.swap_disclosure}, "\${mobileTws}"))
                   , TextView.BufferType.SPANNABLE)
                   return v
    }


    override fun getSubscriptionName(): String {
        return "SwapLegalDisclosuresBottomSheetFragment"
    }

}
