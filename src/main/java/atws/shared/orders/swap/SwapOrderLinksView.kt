package atws.shared.orders.swap

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.resources.StringIds
import resources.StringResources

/**
 * The disclosures link of a swap order. Where the screen shows its own disclosures link for HSBC
 * (hsbcLinkElsewhere), this one stays hidden there.
 */
class SwapOrderLinksView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun bind(isExchange: Boolean, hsbc: Boolean, hsbcLinkElsewhere: Boolean, onClick: (View) -> Unit) {
        text = StringResources.getString(if (isExchange) StringIds.swap_exchange_disclosure_link else StringIds.swap_disclosure_link)
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        setOnClickListener(onClick)
        visibility = if (hsbc && hsbcLinkElsewhere) View.GONE else View.VISIBLE
    }
}
