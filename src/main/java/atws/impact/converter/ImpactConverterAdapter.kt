/*
 * Feeds a RecyclerView with two sorted currency lists as one run of positions: supported
 * currencies first, then unsupported ones. Construction copies and sorts both lists, starts a
 * flag-image preload for each currency, and registers a download callback that redraws the whole
 * list on the main thread. Subclasses create the view holders, while bindItem turns a position
 * into a currency plus an enabled flag. ConverterItemViewHolder shows the code, name and flag,
 * dims the flag on disabled rows, and passes clicks on enabled rows to its own SelectionListener.
 */
package atws.impact.converter

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.currency.CurrencyAdapter
import app.logging.StringUtils
import app.ui.flag.FlagImageLoader
import atws.app.R
import atws.shared.util.BaseUIUtil
import ixrivik.BaseRemoteFileDownloader
import currency.Currency2
import java.util.Collections

abstract class ImpactConverterAdapter(
    context: Context?,
    supported: Collection<Currency2>,
    unsupported: Collection<Currency2>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posting to the main looper keeps notifyDataSetChanged on the UI thread whatever thread runs
     * the callback; both arguments are ignored, so any finished download redraws every row.
     */
    private val downloadListener: BaseRemoteFileDownloader.DownloadListener2 = BaseRemoteFileDownloader.DownloadListener2 { _: String?, _: String? ->
        mainHandler.post {
            this@ImpactConverterAdapter.notifyDataSetChanged()
        }
    }

    private lateinit var unsupportedItems: ArrayList<Currency2>
    private var listener: ImpactConverterSelectorFragment.SelectionListener? = null
    private lateinit var supportedItems: ArrayList<Currency2>

    /**
     * loadItems must run before anything reads the lateinit lists, since getItemCount and bindItem
     * would otherwise throw.
     */
    init {
        loadItems(supported, unsupported)
        FlagImageLoader.instance().registerCallback(downloadListener)
    }

    fun getSelectorListener(): ImpactConverterSelectorFragment.SelectionListener {
        // Throws NullPointerException unless setSelectorListener was given a non-null listener
        // first.
        return listener!!
    }

    /**
     * Works on fresh ArrayList copies, so later changes to the caller's collections do not reach
     * the adapter; it does not notify observers itself, so the caller must refresh after
     * reloading.
     */
    fun loadItems(supported: Collection<Currency2>, unsupported: Collection<Currency2>) {
        setSupportedItems(ArrayList<Currency2>(supported))
        setUnsupportedItems(ArrayList<Currency2>(unsupported))

        Collections.sort(supportedItems, CurrencyAdapter.comparator)
        Collections.sort(unsupportedItems, CurrencyAdapter.comparator)
        // Preloading by flag file name lets images be fetched before rows ask for them in bind.
        for (item in supportedItems) {
            FlagImageLoader.instance().preload(FlagImageLoader.imageFileName(item.code))
        }
        for (currency in unsupportedItems) {
            FlagImageLoader.instance().preload(FlagImageLoader.imageFileName(currency.code))
        }
    }

    fun getSupportedItems(): ArrayList<Currency2> {
        return this.supportedItems
    }

    fun getUnsupportedItems(): ArrayList<Currency2> {
        return this.unsupportedItems
    }

    fun getInflater(): LayoutInflater {
        return this.inflater
    }

    open fun bindItem(holder: BaseItemViewHolder, position: Int) {
        var item: Currency2?
        var enabled: Boolean
        // With 3 supported and 2 unsupported items, positions 0–2 bind enabled supported items,
        // 3–4 bind unsupported items 0–1 as disabled, and any position from 5 on binds a null
        // item.
        if (position < getSupportedItems().size) {
            item = getSupportedItems().get(position)
            enabled = true
        } else if (position < getSupportedItems().size + getUnsupportedItems().size) {
            item = getUnsupportedItems().get(position - getSupportedItems().size)
            enabled = false
        } else {
            item = null
            enabled = false
        }
        holder.bind(item, enabled)
    }

    fun setSelectorListener(selectorListener: ImpactConverterSelectorFragment.SelectionListener?) {
        listener = selectorListener
    }

    fun setSupportedItems(items: ArrayList<Currency2>) {
        supportedItems = items
    }

    fun setUnsupportedItems(items: ArrayList<Currency2>) {
        unsupportedItems = items
    }

    /**
     * The count covers both lists, so the null-item branch in bindItem is reached only for
     * positions past this count.
     */
    public override fun getItemCount(): Int {
        return getSupportedItems().size + getUnsupportedItems().size
    }

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Throws ClassCastException if a subclass creates a holder that is not a
        // BaseItemViewHolder.
        bindItem((holder as BaseItemViewHolder), position)
    }

    open class BaseItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Does nothing here; subclasses override it to fill their views.
         */
        open fun bind(item: Currency2?, enabled: Boolean) {
        }
    }

    open class ConverterItemViewHolder(itemView: View) : BaseItemViewHolder(itemView), View.OnClickListener {
        private val flagView: ImageView
        private val longNameView: TextView
        /**
         * Set per holder through setListener and separate from the adapter's listener; clicks are
         * dropped until it is set.
         */
        private var listener: ImpactConverterSelectorFragment.SelectionListener? = null
        private val shortNameView: TextView
        var item: Currency2? = null
        var enabled: Boolean = true

        init {
            this.shortNameView = itemView.findViewById<TextView>(R.id.short_name)
            this.longNameView = itemView.findViewById<TextView>(R.id.long_name)
            this.flagView = itemView.findViewById<ImageView>(R.id.flag)
            // The whole row is the click target, handled by onClick below.
            itemView.setOnClickListener(this)
        }

        override fun bind(item: Currency2?, enabled: Boolean) {
            itemView.setEnabled(enabled)
            this.item = item
            this.enabled = enabled
            if (item != null) {
                shortNameView.setText(item.code)
                val name: String = item.name
                longNameView.setText(name)
                // The long-name view is removed from layout when the name is empty.
                BaseUIUtil.setVisibleOrGone(longNameView, StringUtils.isNotEmpty(name))
                val s: String = FlagImageLoader.imageFileName(item.code)
                // The callback writes into this holder's flagView when it runs, whatever item the
                // holder shows at that moment.
                FlagImageLoader.instance()
                    .loadImageBySize(
                        s,
                        flagView.hashCode(),
                        { bitmap: Bitmap? ->
                            ConverterItemViewHolder.setFlagBitmap(this, bitmap)
                        })
                // Disabled rows show the flag at 40% opacity.
                if (enabled) {
                    flagView.setAlpha(1.0f)
                } else {
                    flagView.setAlpha(0.4f)
                }
            } else {
                // A null item clears text and image so a recycled row keeps no earlier content.
                shortNameView.setText("")
                longNameView.setText("")
                flagView.setImageDrawable(null)
            }

            // The enabled state goes to the row and both text views so their styling follows it.
            shortNameView.setEnabled(enabled)
            longNameView.setEnabled(enabled)
        }

        fun setListener(listener: ImpactConverterSelectorFragment.SelectionListener) {
            this.listener = listener
        }

        override fun onClick(view: View) {
            // Ignores clicks on disabled rows or before a listener is set; on an enabled row bound
            // with no item, the listener gets null.
            if (this.listener != null && this.enabled) {
                this.listener!!.onItemSelected(this.item)
            }
        }

        companion object {
            private fun setFlagBitmap(holder: ConverterItemViewHolder, bitmap: Bitmap?) {
                holder.flagView.setImageBitmap(bitmap)
            }
        }
    }
}
