/*
 * Lets the user reorder portfolio tabs and toggle their visibility in a draggable list, then saves
 * the result. buildAdapter fills a RowAdapter either from the default manage-tabs list or from
 * saved ids and visibility flags, and createTouchCallback gives that same adapter to the drag
 * handler. Each row's checkbox shows the inverse of its item's isSelected, and finishWithResult
 * stores that same inverse as the page flag. On exit the list order is merged with stored pages
 * the list lacks, and it is written only when it differs from storage.
 */
package atws.activity.portfolio.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import atws.activity.portfolio.PortfolioPages
import atws.activity.quotes.edit.QuoteEditAdapter
import atws.activity.quotes.edit.QuotesPageEditBaseActivity
import atws.activity.quotes.edit.QuotesPageEditTouchCallback
import atws.activity.main.UiPoster
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.Selectable
import app.portfolio.pageitems.PortfolioPageItem
import control.AllowedFeatures
import utils.CommonUtils2

import java.util.ArrayList

class PortfolioPagesEditActivity : QuotesPageEditBaseActivity(), UiPoster, ConfigMenuSupport {
    @JvmField
    var adapter: RowAdapter? = null

    override fun getLayoutResId() = R.layout.quote_page_edit

    override fun getHeaderLayoutRes() = R.layout.window_title_nofyi_back

    override fun hasHeader() = true

    override fun getAdapter(): QuoteEditAdapter<PortfolioPageItem>? = adapter

    /**
     * There are two sources. With no ids, rows come from PortfolioPages.itemsForManageTabs and
     * their keys become the original order. Otherwise each id is looked up by symbol and unknown
     * ids are dropped; aVisibility must then be non-null, indexed like aModelIds, and its value is
     * inverted into the item.
     */
    override fun buildAdapter(bundle: Bundle?, aCurrentPageName: String?, aModelIds: Array<String>?, aVisibility: BooleanArray?) {
        val rows = arrayListOf<PortfolioPageItem>()
        val pageModelIds = arrayListOf<String>()
        if (aModelIds == null) {
            PortfolioPages.itemsForManageTabs().map { pair -> PortfolioPageItem(pair.first, pair.second) }.forEach { item -> rows.add(item).also { pageModelIds.add(item.key) } }
            setOriginalOrder(pageModelIds.toTypedArray())
        } else {
            aModelIds.forEachIndexed { i, s ->
                PortfolioPages.bySymbol(s)?.let {
                    // i follows aModelIds, not rows, so for ids [X, unknown, Y] the flags read are
                    // aVisibility[0] and aVisibility[2].
                    rows.add(PortfolioPageItem(it, !aVisibility!![i]))
                }
            }
        }
        adapter = RowAdapter(rows, this)
    }

    override fun isThemeable() = true

    fun isSwipeEnabled2() = false

    override fun getSubscriptionName() = "PortfolioPagesEditActivity"

    override fun getTitleRes() = R.string.MANAGE_TABS

    /**
     * Runs the runnable at once on the calling thread instead of queueing it; null does nothing.
     */
    override fun post2(runnable: Runnable?) {
        runnable?.run()
    }

    override fun shouldShowMenu() = AllowedFeatures.isCesEligible()

    override fun onMenuShown() {
        super.onMenuShown()
    }

    /**
     * With list rows A, B and stored pages A, B, C, the result is [(A, checkbox), (B, checkbox),
     * (C, stored flag)]: pages missing from the editor keep their flag and go to the end. finish
     * runs in every case, even when the adapter or the storage is null.
     */
    override fun finishWithResult(aResult: Intent?) {
        adapter?.let { adapter ->
            UserPersistentStorage.instance()?.let { store ->
                val values = adapter.items.stream().map { item -> Pair(item.key, !item.isSelected) }.collect(java.util.stream.Collectors.toList())
                val userOrderedPages = PortfolioPages.userOrderedPages().collect(java.util.stream.Collectors.toList())
                // A count mismatch is only logged, and saving continues with the pages that are
                // stored.
                if (userOrderedPages.size != PortfolioPages.values().size) {
                    CommonUtils2.logError("Not all portfolio pages are in storage. Should reinstall or clear shared prefs.")
                }
                val currentPagesIDs = values.map { pair -> pair.first }.toSet()
                val pagesNotPresent = userOrderedPages.filter { pair -> pair.first.symbol() !in currentPagesIDs }

                val values_ = (values + pagesNotPresent.map { Pair(it.first.symbol(), it.second) }).toMutableList<Any>()

                val existingPages = store.getPortfolioPages().collect(java.util.stream.Collectors.toList<Any?>())
                // Skipping an unchanged list avoids both a write and the
                // PortfolioPagesEditorClosed broadcast.
                if (existingPages != values_) {
                    store.savePortfolioPages(values_.stream())
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("PortfolioPagesEditorClosed"))
                }
            }


            ?: getLogger().warning(".onSaveAndExit values were not saved. Storage is not initialized")
        } ?: getLogger().warning(".onSaveAndExit values were not saved. Adapter is not initialized")

        finish()
    }

    override fun createTouchCallback() = QuotesPageEditTouchCallback(getAdapter())

    class RowAdapter(aRows: ArrayList<PortfolioPageItem>, aListener: QuoteEditAdapter.EditAdapterListener) : QuoteEditAdapter<PortfolioPageItem>(aRows, aListener) {

        override fun onCreateViewHolder(parent: ViewGroup, aViewType: Int): QuoteEditAdapter<PortfolioPageItem>.EditViewHolder<PortfolioPageItem> {
            val rowView = LayoutInflater.from(parent.context).inflate(R.layout.column_editor_row, parent, false)
            val listener = listener
            return RowHolder(rowView, listener)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, aPosition: Int) {
            (holder as RowHolder).bind(getItem(aPosition))
        }

        // A drop onto the top slot is redirected, so a drag from 3 to 0 reaches super as 3 to 1.
        override fun onItemMoved(aFromPosition: Int, aToPosition: Int) {
            var toPosition = aToPosition
            if (toPosition == 0) {
                toPosition += 1 // position 0 keeps the page already there
            }
            super.onItemMoved(aFromPosition, toPosition)
        }

        fun onRowRecycled(aPosition: Int, aViewHolder: QuoteEditAdapter<PortfolioPageItem>.EditViewHolder<PortfolioPageItem>) {
        }

        inner class RowHolder(aRowView: View, aListener: QuoteEditAdapter.EditAdapterListener) : EditViewHolder<PortfolioPageItem>(aRowView, aListener) {
            val rowText: TextView = aRowView.findViewById(R.id.row_text)
            val rowCheck: CheckBox = aRowView.findViewById(R.id.check_id)

            override fun canRearrange(aRow: Selectable?) = isRowSelectable(aRow as PortfolioPageItem?)

            override fun bind(aRow: PortfolioPageItem?) = bindRowItem(aRow as PortfolioPageItem)

            override fun select(aRow: Selectable?) = toggleRowCheck(aRow as PortfolioPageItem)

            /**
             * Rows with fixed visibility leave the checked state untouched and use INVISIBLE,
             * which hides the checkbox but keeps its space in the layout.
             */
            fun bindRowItem(rowItem: PortfolioPageItem) {
                super.bind(rowItem)
                rowText.text = rowItem.title
                if (rowItem.isVisibilityChangeable) {
                    rowCheck.isChecked = !rowItem.isSelected
                }
                rowCheck.setVisibility(if (rowItem.isVisibilityChangeable) View.VISIBLE else View.INVISIBLE)
            }

            /**
             * Flips the checkbox directly after the base selection update rather than rebinding
             * the row.
             */
            fun toggleRowCheck(rowItem: PortfolioPageItem) {
                super.select(rowItem)
                rowCheck.setChecked(!rowCheck.isChecked)
            }

            /**
             * A row can be dragged only if its item allows position changes (a null row passes
             * this part) and the base holder also allows it.
             */
            fun isRowSelectable(aRow: PortfolioPageItem?) = (aRow == null || aRow.isPositionChangeable) && super.canRearrange(aRow)

        }

    }

    companion object {

        @JvmStatic
        fun createIntent(ctx: Context): Intent {
            return Intent(ctx, PortfolioPagesEditActivity::class.java)
        }
    }

}
