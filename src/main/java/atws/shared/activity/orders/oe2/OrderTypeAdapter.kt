/*
 * Builds the order type list rows, each showing a sentence for its type and the trade side. The
 * adapter holds the side and contract description for its whole lifetime and hands both to each
 * holder after the base class has bound the row. Market and limit rows format their template
 * twice: once with a "{0}" placeholder to find where the contract text lands, then with the real
 * text, and they bold that range. Stop rows get plain text with no contract. The content
 * description is updated only after the text is set.
 */
package atws.shared.activity.orders.oe2

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.ViewGroup
import control.TradeAction
import app.resources.StringIds
import resources.StringResources

internal class OrderTypeAdapter(private val m_side: TradeAction, private val m_contractDescription: String): SelectableItemAdapter<Oe2OrderType, OrderTypeAdapter.OrderTypeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OrderTypeViewHolder(parent, this)

    /**
     * The base bind runs first so that the selection state is in place before the holder
     * overwrites the description text.
     */
    override fun onBindViewHolder(holder: OrderTypeViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val orderType = getItem(position)
        holder.bindOrder(orderType, m_side, m_contractDescription)
    }

    class OrderTypeViewHolder(parent: ViewGroup, adapter: OrderTypeAdapter) : SelectableItemViewHolder<Oe2OrderType>(parent, adapter) {
        fun bindOrder(orderType: Oe2OrderType, side: TradeAction, contractDescription: String) {
            super.bindItem(orderType)
            // The localized side word fills the first template argument for every order type.
            val sideString = StringResources.getString(if (side.isBuy()) StringIds.side_buy else StringIds.side_sell)
            descriptionView.text = when (orderType) {
                Oe2OrderType.MARKET -> {
                    // For market orders, the third argument is a side-specific quantity word, so
                    // the template takes side, contract and quantity in that order.
                    val quantity = StringResources.getString(if (side.isBuy()) StringIds.market_buy else StringIds.market_sell)
                    // The template with the placeholder left in shows where the contract description starts
                    val fullTextWithPlaceHolder = StringResources.getString(orderType.descriptionResource, sideString, "{0}", quantity)
                    // Both format calls pass the same side word, so the text before the
                    // placeholder is identical in each. For example, if the template yields "buy
                    // {0} ..." the index is 4, and a contract "AAPL" is bolded over 4 to 8.
                    val placeHolderIndex = fullTextWithPlaceHolder.indexOf("{0}")
                    val fullText = StringResources.getString(orderType.descriptionResource, sideString, contractDescription, quantity)
                    // uppercaseChar maps one char to one char, so capitalizing keeps the length
                    // and the span offsets found above still match.
                    val text = SpannableString(fullText.replaceFirstChar { it.uppercaseChar() })
                    text.setSpan(StyleSpan(Typeface.BOLD), placeHolderIndex, contractDescription.length + placeHolderIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    text
                }
                Oe2OrderType.STOP -> StringResources.getString(orderType.descriptionResource, sideString).replaceFirstChar { it.uppercaseChar() }
                Oe2OrderType.LIMIT -> {
                    val fullWithPlaceHolders = StringResources.getString(orderType.descriptionResource, sideString, "{0}")
                    val placeHolderIndex = fullWithPlaceHolders.indexOf("{0}")
                    val fullText = StringResources.getString(orderType.descriptionResource, sideString, contractDescription)
                    val text = SpannableString(fullText.replaceFirstChar { it.uppercaseChar() })
                    // The span end is the placeholder index plus the contract length, so it covers
                    // exactly the substituted description.
                    text.setSpan(StyleSpan(Typeface.BOLD), placeHolderIndex, contractDescription.length + placeHolderIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    text
                }
            }
            // This runs after the text is assigned so the accessibility description reflects the
            // new sentence.
            updateContentDescription()
        }
    }
}
