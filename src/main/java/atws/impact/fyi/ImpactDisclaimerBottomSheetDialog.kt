/*
 * Shows an HTML disclaimer in a bottom sheet with an OK button that dismisses it. newInstance
 * stores the message in the arguments bundle under a private key; createDialogContentView inflates
 * the layout, and onViewCreated then reads the message back, converts it with
 * BaseUIUtil.htmlToSpanned and sets it on the text view. Keeping the text in arguments lets the
 * framework recreate the dialog with the same message.
 */
package atws.impact.fyi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

class ImpactDisclaimerBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun getSubscriptionName(): String = "ImpactDisclaimerBottomSheetDialog"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.ok_button).setOnClickListener(::onOkClicked)
        // requireArguments throws when the dialog has no arguments, so instances should come from
        // newInstance; the string read back may still be null.
        val disclaimerText: String? = requireArguments().getString(BUNDLE_KEY_DISCLAIMER_MESSAGE)
        val disclaimerTextView: TextView = view.findViewById(R.id.fyi_disclaimer_text)
        BaseUIUtil.htmlToSpanned(disclaimerText).let { spannable ->
            disclaimerTextView.setText(spannable, TextView.BufferType.SPANNABLE)
        }
    }


    private fun onOkClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        dismiss()
    }

    override fun createDialogContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.impact_fyi_disclaimer_bottom_sheet_dialog_fragment, container, false)
        return view
    }


    companion object {

        fun newInstance(disclaimerMessage: String): TwsBottomSheetDialogFragment {
            return ImpactDisclaimerBottomSheetDialog().apply {
                arguments = Bundle().apply { putString(BUNDLE_KEY_DISCLAIMER_MESSAGE, disclaimerMessage) }
            }
        }

        private const val BUNDLE_KEY_DISCLAIMER_MESSAGE = "BUNDLE_KEY_DISCLAIMER_MESSAGE"
    }
}
