/*
 * Lets the user drag contract-details tabs into a new order, reusing the quote-page edit screen.
 * buildAdapter makes one row per tab descriptor. With no saved column codes it uses the default
 * tab order and records it as the original order; otherwise it follows the saved codes. The
 * adapter treats position 0 as a header and keeps drops off it. finishWithResult joins the row
 * codes, stores them in user storage, sends a local "TABS_EDITOR_CLOSED" broadcast and finishes.
 */
package atws.activity.contractdetails4

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor
import atws.activity.main.UiPoster
import atws.activity.quotes.edit.QuoteEditAdapter
import atws.activity.quotes.edit.QuotesPageEditBaseActivity
import atws.activity.quotes.edit.QuotesPageEditTouchCallback
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.Selectable

internal class ContractDetails4TabEditActivity : QuotesPageEditBaseActivity(), UiPoster, ConfigMenuSupport {
    override fun getLayoutResId(): Int = R.layout.quote_page_edit
    override fun onMenuShown() = super.onMenuShown()
    override fun isThemeable() = true
    override fun getSubscriptionName(): String = "ContractDetails4TabEditActivity"
    override fun getTitleRes() = R.string.REARRANGE_TABS

    /**
     * Null until buildAdapter has run.
     */
    override fun getAdapter(): QuoteEditAdapter<*>? = adapter

    override fun getHeaderLayoutRes() = R.layout.window_title_nofyi_back
    /**
     * Runs the runnable at once on the calling thread instead of queueing it. A null runnable is
     * ignored.
     */
    override fun post2(runnable: Runnable?) {
        runnable?.run()
    }

    override fun createTouchCallback(): QuotesPageEditTouchCallback = QuotesPageEditTouchCallback(getAdapter())

    fun supportsFilter() = false

    override fun finishWithResult(output: Intent?) {
        // Codes are appended back to back with no separator, in the list's current order.
        var newOrder = ""

        // Throws if buildAdapter has not run, or if an item is not a ContractDetailsTabItem.
        adapter!!.items.forEach { newOrder += (it as ContractDetailsTabItem).getCode() }

        // When no storage instance exists, the order is not saved, but the broadcast and finish
        // still happen.
        UserPersistentStorage.instance()?.run {
            setContractDetails4TabsOrder(newOrder)
        }
        // Only receivers registered for this action with LocalBroadcastManager in this process get
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("TABS_EDITOR_CLOSED"))
        finish()
    }

    override fun buildAdapter(savedInstanceState: Bundle?, eventName: String?, cols: Array<out String?>?, colDescs: BooleanArray?) {
        val rows = ArrayList<ContractDetailsTabItem>()

        // No saved order, so every tab appears in getTabs order, and those codes become the
        // original order.
        if (cols == null) {
            val tabs = allTabs
            val cols = ArrayList<String>()
            tabs.forEach {
                rows.add(it.toRow())
                cols.add(it.code().toString())
            }
            setOriginalOrder(cols.toTypedArray())
        } else {
            val tabsMap = HashMap<String, ContractDetails4TabDescriptor>()
            allTabs.forEach {
                // Keyed by the code's string form; if two tabs share a code, the later one wins.
                tabsMap[it.code().toString()] = it
            }
            cols.forEach {
                // Null saved codes, and codes with no current tab, are dropped. Tabs absent from
                // cols get no row.
                if (it != null && tabsMap.containsKey(it)) {
                    rows.add(tabsMap[it]!!.toRow())
                }
            }
        }

        adapter = TabEditAdapter(rows, this)
    }

    /**
     * Read again from the descriptor on each access.
     */
    private val allTabs: List<ContractDetails4TabDescriptor>
        get() = ContractDetails4TabDescriptor.getTabs()

    private fun ContractDetails4TabDescriptor.toRow() = ContractDetailsTabItem(this)

    private var adapter: TabEditAdapter? = null

    private class TabEditAdapter(rows: ArrayList<ContractDetailsTabItem>, listener: QuoteEditAdapter.EditAdapterListener) : QuoteEditAdapter<ContractDetailsTabItem>(rows, listener) {

        /**
         * Both layouts go into TabRowViewHolder, whose label lookup expects a row_text view in
         * either one.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditViewHolder<ContractDetailsTabItem> {
            val rowView = LayoutInflater
                    .from(parent.context)
                    .inflate(
                            if (viewType == TYPE_HEADER) {
                                R.layout.cd_4_tab_edit_header
                            } else {
                                R.layout.cd_4_tab_edit_row
                            },
                            parent,
                            false
                    )
            return TabRowViewHolder(rowView, listener)
        }

        override fun getItemViewType(position: Int): Int {
            return when {
                // Only the first position uses the header layout; every other position is a row.
                position == 0 -> TYPE_HEADER
                else -> TYPE_ROW
            }
        }

        override fun onItemMoved(fromPosition: Int, toPosition: Int) {
            // The header stays at position 0
            val toPos = if (toPosition == 0) 1 else toPosition
            super.onItemMoved(fromPosition, toPos)
        }

        /**
         * This is not an override and does nothing.
         */
        fun onRowUpdated(position: Int, holder: EditViewHolder<ContractDetailsTabItem>) {
            // do nothing
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as TabRowViewHolder).bind(getItem(position) as ContractDetailsTabItem)
        }

        private inner class TabRowViewHolder(view: View, listener: QuoteEditAdapter.EditAdapterListener) : EditViewHolder<ContractDetailsTabItem>(view, listener) {
            private val label: TextView = view.findViewById(R.id.row_text)

            override fun bind(item: ContractDetailsTabItem?) {
                // A null item fails the cast and throws.
                bindRow(item as ContractDetailsTabItem)
            }

            fun bindRow(rowItem: ContractDetailsTabItem) {
                // The base bind runs first, then the label is set to the tab's title.
                super.bind(rowItem)
                label.text = rowItem.getTitle()
            }
        }

        companion object {
            /**
             * These values are returned from getItemViewType and tested in onCreateViewHolder.
             */
            private const val TYPE_HEADER = 1
            private const val TYPE_ROW = 0
        }
    }
}
