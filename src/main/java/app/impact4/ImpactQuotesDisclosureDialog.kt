/*
 * An alert dialog whose body is the inflated quotes disclosure layout, opened by ImpactListHolder
 * when the disclosure text is tapped.
 */
package app.impact4

import android.content.Context
import android.view.LayoutInflater
import atws.app.R
import atws.shared.app.BaseAlertDialog

class ImpactQuotesDisclosureDialog(context: Context) : BaseAlertDialog(context) {
    init {
        val disclosureView =
            LayoutInflater.from(context).inflate(R.layout.impact_list_quotes_disclosure_dialog, null)
        setView(disclosureView)
    }
}
