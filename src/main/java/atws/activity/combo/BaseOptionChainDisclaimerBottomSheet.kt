/*
 * Shows a disclaimer in a bottom sheet that cannot be cancelled, so the accept button is the only
 * way to close it. Subclasses supply the layout to inflate and the id passed to
 * MessageDialog.acknowledgeId when the user accepts. The body gets two FAQ links only when the FAQ
 * feature flag is on; otherwise the same string resource is filled with an empty argument.
 */
package atws.activity.combo

import resources.StringResources
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.LinkTextView
import atws.shared.util.MobileTool
import app.dialog3.MessageDialog
import utils.FeaturesHelper

abstract class BaseOptionChainDisclaimerBottomSheet : TwsBottomSheetDialogFragment() {

    abstract val layoutResId: Int
    abstract val acceptTarget: Int

    /**
     * Appends the topic to the FAQ base URL after a slash, so topic "options_wizard_aggressive"
     * gives the base URL followed by "/options_wizard_aggressive".
     */
    fun buildFaqUrl(topic: String): String {
        return "${MobileTool.FAQ.url()}/$topic"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<LinkTextView>(R.id.body)?.apply {
            // The links become the disclaimer's format argument, and the result is parsed as HTML
            // in legacy mode (flag 0) so the anchors render; the disabled branch stays plain text.
            text = if (FeaturesHelper.instance().isOptionChainDisclaimerFaqEnabled()) {
                val faqLinks = StringResources.getFormattedString(
                    R.string.IMPACT_OPTION_CHAIN_DISCLAIMER_FAQ,
                    buildFaqUrl("options_profit_probability_calculation"),
                    buildFaqUrl("options_wizard_aggressive")
                )
                Html.fromHtml(StringResources.getFormattedString(R.string.IMPACT_OPTION_CHAIN_DISCLAIMER_3, faqLinks), 0)
            } else {
                StringResources.getFormattedString(R.string.IMPACT_OPTION_CHAIN_DISCLAIMER_3, "")
            }
        }

        // Acknowledging before dismissing records acceptance under the subclass's acceptTarget.
        view.findViewById<View>(R.id.i_understand_and_accept)?.setOnClickListener {
            MessageDialog.acknowledgeId(acceptTarget)
            dismiss()
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutResId, container, false)
    }
}
