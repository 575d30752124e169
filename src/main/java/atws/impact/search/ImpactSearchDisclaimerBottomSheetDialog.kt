/*
 * Shows a bottom sheet with a title and body text taken from its arguments under
 * atws.activity.title and atws.activity.text, filling the two text views of its own layout.
 */
package atws.impact.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class ImpactSearchDisclaimerBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.impact_search_disclaimer_bottom_sheet, container, false)
        // Null arguments, or each missing key on its own, fall back to an empty string.
        val (dialogTitle, dialogText) = arguments?.let {
            (it.getString("atws.activity.title") ?: "") to (it.getString("atws.activity.text") ?: "")
        } ?: "" to ""
        val (titleView, textView) = view.findViewById<TextView>(R.id.title) to view.findViewById<TextView>(R.id.text)
        titleView.text = dialogTitle
        textView.text = dialogText
        return view
    }

    override fun loggerName() = "ImpactSearchDisclaimerBottomSheetDialog"
}
