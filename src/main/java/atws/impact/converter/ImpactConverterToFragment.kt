/*
 * Lets the user pick the target currency of a conversion from a grid. The fragment builds its
 * adapter from the subscription's supported and unsupported target currencies and reloads it
 * whenever the subscription changes. When the user picks a currency, it is stored as the
 * subscription's target and the host activity is asked to route to the next screen. When both
 * lists are empty, the grid holds a single full-width placeholder row instead of currency cells.
 */
package atws.impact.converter

import currency.Currency2
import account.Account
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import atws.app.R
import atws.shared.util.ScreenMetrics
import control.Control
import resources.StringResources

class ImpactConverterToFragment : ImpactConverterSelectorFragment<ImpactConverterToFragment.Adapter>() {

    /**
     * Assigned only in createAdapter; the span lookup and onSubscriptionChanged read it, so
     * calling either before createAdapter throws an uninitialized lateinit error.
     */
    private lateinit var m_adapter: Adapter

    override fun getConversionType() = ImpactConverterBaseFragment.Type.TO

    override fun getSubtitle2() = StringResources.getString(R.string.IMPACT_CURRENCY_I_WANT)

    /**
     * The grid has two columns in portrait and three in landscape; the same count drives the
     * placeholder span and the item height in onCreateViewHolder.
     */
    override fun createLayoutManager() = GridLayoutManager(context, if (ScreenMetrics.isPortrait(context)) 2 else 3).apply {
        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With no currencies, the only row is the placeholder and it spans the whole row, e.g.
            // 2 of 2 in portrait; otherwise every currency cell takes one column.
            override fun getSpanSize(position: Int) = if (!m_adapter.hasCurrencies()) {
                if (ScreenMetrics.isPortrait(context)) 2 else 3
            } else {
                1
            }
        }
    }

    override fun onCurrencySelected(currency: Currency2) {
        val activity = activity
        // The selection is acted on only when the host is ImpactCurrencyConverterActivity; under
        // any other host it is ignored.
        if (activity is ImpactCurrencyConverterActivity) {
            activity.subscription4.setToInstrument(currency)
            // The target must be set before routing, because scheduleRoute reads it; once a target
            // exists, routing moves on to the source picker or the conversion screen.
            activity.scheduleRoute()
        }
    }

    override fun onSubscriptionChanged(subs: ImpactCurrencyConverterSubscription) {
        // Both lists are replaced with the subscription's current ones, and the whole list is
        // refreshed, because any row, including the placeholder, may change.
        m_adapter.loadItems(subs.toCurrenciesSupported(), subs.toCurrenciesUnsupported())
        m_adapter.notifyDataSetChanged()
    }

    override fun getSubscriptionName() = "ImpactConverterToFragment"

    /**
     * Besides returning the adapter, this also keeps it in m_adapter for the span lookup and later
     * reloads.
     */
    override fun createAdapter(subs: ImpactCurrencyConverterSubscription) = Adapter(context, subs.toCurrenciesSupported(), subs.toCurrenciesUnsupported()).apply {
        setSelectorListener(selectionListener)
    }.also { m_adapter = it }

    class Adapter(private val context: Context?, supported: Collection<Currency2>, unsupported: Collection<Currency2>) : ImpactConverterAdapter(context, supported, unsupported) {

        /**
         * Unsupported currencies count as well, so the placeholder appears only when both lists
         * are empty.
         */
        fun hasCurrencies() = getSupportedItems().size > 0 || getUnsupportedItems().size > 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder {
            when (viewType) {
                0 -> {
                    val v = getInflater().inflate(R.layout.impact_converter_to_item, parent, false)
                    // Cells are sized from the parent's measured width: width divided by the
                    // column count, minus the impact_m dimension. For example, width 1080 in
                    // portrait with a 24 dimension gives 540 - 24 = 516.
                    val itemHeight = (parent.measuredWidth / if (ScreenMetrics.isPortrait(context)) 2 else 3) - StringResources.getDimension(R.dimen.impact_m)
                    v.layoutParams.height = itemHeight
                    val itemViewHolder = ConverterItemViewHolder(v)
                    itemViewHolder.setListener(getSelectorListener())
                    return itemViewHolder
                }
                VIEW_TYPE_NO_CURRENCY -> {
                    val v = getInflater().inflate(R.layout.impact_converter_to_no_supported, parent, false)
                    return NoCurrencyViewHolder(v)
                }
            }
            // Any view type other than 0 and VIEW_TYPE_NO_CURRENCY ends up here.
            throw IllegalArgumentException("ImpactConverterToFragment.onCreateViewHolder() is called with an unknown viewType = $viewType")
        }

        class NoCurrencyViewHolder(itemView: View) : BaseItemViewHolder(itemView) {

            private val label: TextView = itemView.findViewById(R.id.text)

            override fun bind(currency: Currency2?, enabled: Boolean) {
                // A selected account is required here; the !! throws if there is none.
                val account = Control.getInstance().selectedAccount!!
                // The placeholder stays blank when the account is disabled or lacks FX access, so
                // the no-currency message appears only for accounts that could trade FX.
                label.text = if (Account.isDisabled(account) || !Account.hasFxAccess(account)) {
                    ""
                } else {
                    StringResources.getString(R.string.IMPACT_CONVERTER_NO_CURRENCY)
                }
            }
        }

        /**
         * Reports at least one item, so the placeholder row exists even when both lists are empty.
         */
        override fun getItemCount() = Math.max(super.getItemCount(), 1)

        /**
         * Only position 0 becomes the placeholder, and only when there are no currencies; in that
         * case the item count is 1, so it is the sole row.
         */
        override fun getItemViewType(position: Int) = if (position == 0 && !hasCurrencies()) {
            VIEW_TYPE_NO_CURRENCY
        } else {
            0
        }

        companion object {
            const val VIEW_TYPE_NO_CURRENCY = 1
        }
    }
}
