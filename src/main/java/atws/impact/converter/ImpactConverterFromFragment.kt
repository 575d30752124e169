/*
 * Lists the currencies the user can convert from and reports a pick back to the converter
 * activity. The activity's subscription supplies supported and unsupported currency lists.
 * createAdapter builds FromCurrencyAdapter from those lists, and onSubscriptionChanged reloads it;
 * both also give the adapter the subscription's active to-instrument as its selected currency. The
 * adapter lays out a header, the supported rows, a second header and then the unsupported rows,
 * and maps each list position back to an item index.
 */
package atws.impact.converter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import atws.app.R
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils2
import currency.Currency2
import app.ui.flag.FlagImageLoader
import resources.StringResources
import utils.NumberUtils

class ImpactConverterFromFragment : ImpactConverterSelectorFragment<ImpactConverterFromFragment.FromCurrencyAdapter>() {

    override fun createLayoutManager() = LinearLayoutManager(context)

    override fun getConversionType(): ImpactConverterBaseFragment.Type = ImpactConverterBaseFragment.Type.FROM

    override fun getSubtitle2() = StringResources.getString(R.string.IMPACT_CONVERT_FROM_WHICH)

    /**
     * Does nothing when the fragment is detached or hosted by another activity. Otherwise the
     * currency is stored on the shared subscription before scheduleRoute is called.
     */
    override fun onCurrencySelected(currency: Currency2) {
        activity?.let {
            if (it is ImpactCurrencyConverterActivity) {
                it.subscription4.fromInstrument = currency
                it.scheduleRoute()
            }
        }
    }

    /**
     * Replaces both lists and the selection, then redraws the whole list, because the header rows
     * and the row offsets depend on the list sizes.
     */
    override fun onSubscriptionChanged(subs: ImpactCurrencyConverterSubscription) {
        val currencies = subs.fromCurrenciesSupported()
        val unsupported = subs.fromCurrenciesUnsupported()
        m_adapter.loadItems(currencies, unsupported)
        m_adapter.setFromCurrency(subs.getActiveToInstrument())
        m_adapter.notifyDataSetChanged()
    }

    /**
     * Assigned only inside createAdapter, so onSubscriptionChanged throws
     * UninitializedPropertyAccessException if it runs before the adapter is built.
     */
    lateinit var m_adapter: FromCurrencyAdapter

    /**
     * Keeps the built adapter in m_adapter so later subscription updates can refill it, and
     * connects the fragment's selectionListener before the adapter is returned.
     */
    override fun createAdapter(subs: ImpactCurrencyConverterSubscription) = FromCurrencyAdapter(
        context, subs.fromCurrenciesSupported(), subs.fromCurrenciesUnsupported()
    ).also {
        m_adapter = it
        m_adapter.setFromCurrency(subs.getActiveToInstrument())
        m_adapter.setSelectorListener(selectionListener)
    }

    override fun getSubscriptionName() = ImpactConverterFromFragment::class.java.simpleName

    class FromCurrencyAdapter(
        context: Context?, supported: Collection<Currency2>, unsupported: Collection<Currency2>,
    ) : ImpactConverterAdapter(context, supported, unsupported) {

        /**
         * Currency shown by the no-currencies header and named in the unsupported header's label;
         * it is null until setFromCurrency is called.
         */
        private var selectedCurrency: Currency2? = null

        /**
         * Each header type inflates its own layout. Only item rows receive the selector listener,
         * so taps on headers select nothing. The no-values header uses CurrencyViewHolder so it
         * can show a flag and a message.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder {
            return when (viewType) {
                TYPE_TITLE_VALUES -> {
                    val view = getInflater().inflate(R.layout.impact_converter_header_supported, parent, false)
                    BaseItemViewHolder(view)
                }
                TYPE_TITLE_NO_VALUES -> {
                    val view = getInflater().inflate(R.layout.impact_converter_from_no_supported, parent, false)
                    CurrencyViewHolder(view)
                }
                TYPE_TITLE_UNSUPPORTED -> {
                    val view = getInflater().inflate(R.layout.impact_converter_header_unsupported, parent, false)
                    view.findViewById<LinkTextView>(R.id.unsupported_label).apply {
                        // The label is filled when the holder is inflated and refilled in bindItem,
                        // so it shows the current selection. A null selection passes a null code.
                        setText(BaseUIUtil.htmlToSpanned(StringResources.getString(R.string.IMPACT_UNSUPPORTED_LABEL_WITH_LINK, selectedCurrency?.code)), TextView.BufferType.SPANNABLE)
                        removeLinkUnderlines()
                        setPreClickAction({ showSupportedPairsHelp() }, true)
                    }
                    BaseItemViewHolder(view)
                }
                ITEM -> {
                    val view = getInflater().inflate(R.layout.impact_converter_from_item, parent, false)
                    BalanceViewHolder(view).apply {
                        setListener(getSelectorListener())
                    }
                }
                else -> throw IllegalArgumentException("ImpactConverterFromFragment.onCreateViewHolder() is called with an unknown viewType = $viewType")
            }
        }

        /**
         * Headers hold no item, so only item rows go to the base binding, with an index that
         * leaves the headers out.
         */
        override fun bindItem(holder: BaseItemViewHolder, position: Int) {
            when (getItemViewType(position)) {
                TYPE_TITLE_VALUES -> {
                }
                TYPE_TITLE_NO_VALUES -> {
                    // With no selection the holder is not rebound and keeps whatever it showed
                    // before.
                    selectedCurrency?.let { currency ->
                        holder.bind(currency, false)
                    }
                }
                TYPE_TITLE_UNSUPPORTED -> {
                    holder.itemView.findViewById<LinkTextView>(R.id.unsupported_label).apply {
                        setText(BaseUIUtil.htmlToSpanned(StringResources.getString(R.string.IMPACT_UNSUPPORTED_LABEL_WITH_LINK, selectedCurrency?.code)), TextView.BufferType.SPANNABLE)
                        removeLinkUnderlines()
                    }
                }
                ITEM -> {
                    // skip the first header and, past the supported items, the unsupported header too
                    var offset = 1
                    // Example with 3 supported items: position 0 is the header, positions 1 to 3
                    // map to indexes 0 to 2, position 4 is the unsupported header, and position 5
                    // maps to index 3.
                    if (position > getSupportedItems().size + 1) {
                        offset = 2
                    }
                    super.bindItem(holder, position - offset)
                }
                else -> throw IllegalArgumentException("ImpactConverterFromFragment.onBindViewHolder() is called with an unknown viewType = ${getItemViewType(position)}")
            }
        }

        /**
         * One header is always counted at the top. The unsupported header is counted only when
         * unsupported currencies exist.
         */
        override fun getItemCount(): Int {
            var titleCount = 1
            if (getUnsupportedItems().isNotEmpty()) {
                titleCount++
            }
            return super.getItemCount() + titleCount
        }

        /**
         * The first row becomes the no-values header when no currencies are supported. With none
         * supported, position 1 equals size + 1 and becomes the unsupported header.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                if (getSupportedItems().isNotEmpty()) {
                    TYPE_TITLE_VALUES
                } else {
                    TYPE_TITLE_NO_VALUES
                }
            } else if (position == getSupportedItems().size + 1) {
                TYPE_TITLE_UNSUPPORTED
            } else ITEM
        }

        fun setFromCurrency(toInstrument: Currency2?) {
            this.selectedCurrency = toInstrument
        }

        class BalanceViewHolder(itemView: View) : ConverterItemViewHolder(itemView) {
            val balance: TextView = itemView.findViewById(R.id.balance)

            /**
             * The balance view is enabled only when isSelected is true, and a null item clears the
             * balance text.
             */
            override fun bind(item: Currency2?, isSelected: Boolean) {
                super.bind(item, isSelected)
                if (item != null) {
                    balance.text = NumberUtils.NUMBER_FORMAT.format(item.getBalance())
                    balance.isEnabled = isSelected
                } else {
                    balance.text = ""
                }
            }
        }

        class CurrencyViewHolder(itemView: View) : BaseItemViewHolder(itemView) {
            val flag: ImageView = itemView.findViewById(R.id.flag)
            val text: TextView = itemView.findViewById(R.id.text)

            override fun bind(item: Currency2?, isSelected: Boolean) {
                super.bind(item, isSelected)
                // The flag view's hash code is passed as the load key, together with a callback
                // that sets the bitmap. A null item or code skips the flag, but the message is
                // still set with a null code argument.
                item?.getCode()?.let { code ->
                    FlagImageLoader.instance().loadImageBySize(FlagImageLoader.imageFileName(code), flag.hashCode()
                    ) { bitmap -> flag.setImageBitmap(bitmap) }
                }
                text.text = StringResources.getString(
                    R.string.IMPACT_YOU_DONT_HAVE_ANY_CURRENCIES, item?.getCode()
                )
            }
        }

        /**
         * View-type codes returned by getItemViewType and matched in onCreateViewHolder and
         * bindItem; each value must stay distinct.
         */
        companion object {
            private const val TYPE_TITLE_VALUES = 0
            private const val TYPE_TITLE_UNSUPPORTED = 1
            private const val TYPE_TITLE_NO_VALUES = 2
            private const val ITEM = 3

            /**
             * Opens the FAQ entry for supported pairs. It is set as the pre-click action of the
             * link in the unsupported label.
             */
            private fun showSupportedPairsHelp() {
                LinksUtils2.openFaqByTag("fxconv_pairs", R.string.FX_CONV_SUPPORTED_PAIRS)
            }
        }
    }
}
