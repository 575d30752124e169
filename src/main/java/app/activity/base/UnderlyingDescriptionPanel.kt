/*
 * Adapts the underlying price panel so that each text it sets is cut with an end ellipsis to a
 * width read from dimension resources.
 */
package app.activity.base

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import resources.StringResources
import atws.app.R
import atws.shared.ui.UnderlyingPricePanel
import control.Record

class UnderlyingDescriptionPanel(pricePanel: View, record: Record) :
    UnderlyingPricePanel(pricePanel, record, false) {

    override fun setText(textView: TextView, text: CharSequence) {
        // A zero width means no limit, so the text passes through whole.
        val w = StringResources.getDimension(R.dimen.underlying_panel_contract_description_width).toFloat()
        super.setText(
            textView,
            if (w != 0f) TextUtils.ellipsize(text, textView.paint, w, TextUtils.TruncateAt.END) else text
        )
    }
}
