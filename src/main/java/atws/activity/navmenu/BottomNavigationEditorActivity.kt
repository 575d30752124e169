/*
 * Lets the user pick and reorder the pages shown in the bottom navigation bar. buildItemMap merges
 * the stored page list, or the default list, with all available pages into an ordered id-to-active
 * map. buildAdapter turns that map, or the ids and flags from saved state, into AccountMenuItem
 * rows. BottomNavigationAdapter lays those rows out as a header, the visible rows, an optional
 * divider, the overflow rows and an optional transactions toggle. saveSelection writes the ids of
 * the active rows, in row order, to UserPersistentStorage on pause, dismiss, finish and before
 * every posted runnable.
 */
package atws.activity.navmenu

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import atws.activity.main.UiPoster
import atws.activity.quotes.edit.QuoteEditAdapter
import atws.activity.quotes.edit.QuoteEditAdapter.EditAdapterListener
import atws.activity.quotes.edit.QuoteEditAdapter.EditViewHolder
import atws.activity.quotes.edit.QuotesPageEditBaseActivity
import atws.activity.quotes.edit.QuotesPageEditTouchCallback
import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil

import java.util.Collections

class BottomNavigationEditorActivity : QuotesPageEditBaseActivity(), UiPoster {

    private var adapter: BottomNavigationAdapter? = null

    override fun onCreateContent(bundle: Bundle?) {
        super.onCreateContent(bundle)
        UserPersistentStorage.current()?.bottomNavigationEditorSeen(true)
    }

    override fun onShown() {
        // Detaches the adapter before reloading, then attaches whatever getAdapter returns
        // afterwards. ToggleViewHolder calls this method to rebuild the list after the
        // transactions setting changes.
        getRecyclerView().adapter = null
        loadItems(null, intent?.extras)
        setupItemTouchHelper()
        getRecyclerView().adapter = getAdapter()
        DefaultNavMenu.notifyListeners()
    }

    override fun isThemeable(): Boolean = true

    override fun onSaveStateHook(outState: Bundle) {
        super.onSaveStateHook(outState)
        // One active flag per item in adapter order. buildAdapter reads it back by index against
        // exitValues, so both must share the same order.
        val output = BooleanArray(getAdapter()!!.getDataSize()) { i -> (getAdapter()!!.getItem(i) as AccountMenuItem).isActive() }
        outState.putBooleanArray("atws.selected_items", output)
    }

    override fun getAdapter(): QuoteEditAdapter<AccountMenuItem>? = adapter

    override fun getLayoutResId(): Int {
        return R.layout.bottom_menu_editor
    }

    /**
     * Without exitValues, every map entry becomes a row in the map's insertion order. With
     * exitValues, rows follow that array: ids missing from the map are dropped, and each row takes
     * the saved flag at the same index, or false when no flag is saved.
     */
    override fun buildAdapter(restoredState: Bundle?, dialogKey: String?, exitValues: Array<out String?>?, editedValues: BooleanArray?) {
        val items = ArrayList<AccountMenuItem>()
        val showTransactionHistory = UserPersistentStorage.current()?.transactionsInNavBar() ?: false
        val selectedItems = buildItemMap(showTransactionHistory)
        if (exitValues == null) {
            selectedItems.keys.forEach { item ->
                items.add(createItem(item, selectedItems[item]!!))
            }
        } else {
            // State restored by the activity takes precedence over the launching intent's extras.
            val state = restoredState ?: intent.extras
            val selected = state?.getBooleanArray("atws.selected_items")
            exitValues.forEachIndexed { i, exitValue ->
                if (exitValue != null) {
                    val active = selected?.get(i) ?: false
                    if (selectedItems.containsKey(exitValue)) {
                        items.add(createItem(exitValue, active))
                    }
                }
            }
        }
        // The toggle row is shown only when HOMEPAGE is among the available pages, and the same
        // flag raises the visible limit in the adapter.
        adapter = BottomNavigationAdapter(items, this, containsHomepage(selectedItems), showTransactionHistory)
    }

    override fun getHeaderLayoutRes(): Int {
        return R.layout.window_title_nofyi_back
    }

    /**
     * Saves the selection before running the runnable, so the runnable sees the current order.
     */
    override fun post2(runnable: Runnable?) {
        saveSelection()
        runnable?.run()
    }

    override fun isDragEnabled(): Boolean {
        return true
    }

    override fun createTouchCallback(): QuotesPageEditTouchCallback {
        return QuotesPageEditTouchCallback(getAdapter())
    }

    override fun isSwipeEnabled(): Boolean {
        return false
    }

    override fun onDismissed3() {
        saveSelection()
    }

    override fun finishWithResult(arguments: Intent?) {
        saveSelection()
        // A null argument becomes an empty Intent, so a result intent is always set.
        setResult(RESULT_OK, arguments ?: Intent())
        finish()
    }

    override fun onPause() {
        saveSelection()
        super.onPause()
    }

    override fun getTitleRes(): Int {
        return R.string.CUSTOMIZE_NAVIGATION_BAR
    }

    /**
     * mutableMapOf keeps insertion order, and that order becomes the row order in buildAdapter.
     * Stored or default ids come first, then the rest of the available pages.
     */
    private fun buildItemMap(transactionEnabled: Boolean): MutableMap<String, Boolean> {
        val pages = UserPersistentStorage.current()?.bottomNavigationPages()
        val selected = mutableMapOf<String, Boolean>()
        val default = if (pages != null) BottomNavigationMenu.parseMenuList(pages) else BottomNavigationMenu.getDefaultMenu(this)
        val all = BottomNavigationMenu.getAvailableItems(this)
        // SEARCH is never offered as a row. A stored SEARCH entry is mapped to TRADE when TRADE is
        // available.
        all.remove("SEARCH")
        default.forEach { item ->
            if (item == "SEARCH" && "TRADE" in all) {
                selected["TRADE"] = true
            } else {
                if (item in all) {
                    selected[item] = true
                }
            }
        }
        // This is computed before the remaining pages are appended, so it reflects only the stored
        // or default list.
        val hasHomepage = containsHomepage(selected)
        val maxVisibleItems = maxVisibleItemsFor(hasHomepage, transactionEnabled)
        all.forEach { item ->
            val index = selected.size
            if (item !in selected) {
                selected[item] = index < maxVisibleItems
            }
        }
        // With a homepage and transactions turned off, the transaction history page is not offered
        // at all.
        if (hasHomepage && !transactionEnabled) {
            selected.remove("TRANSACTION_HISTORY")
        }
        return selected
    }

    private fun createItem(item: String, active: Boolean): AccountMenuItem {
        return AccountMenuItem(this, item, active)
    }

    /**
     * Only the active flags matter here. When no adapter exists yet, nothing is written, so the
     * stored value stays unchanged.
     */
    private fun saveSelection() {
        val selection = ArrayList<String>()
        val items = adapter?.getItems()
        if (items != null) {
            items.forEach { item ->
                if ((item as AccountMenuItem).isActive()) {
                    selection.add(item.id)
                }
            }
            UserPersistentStorage.current()?.saveBottomNavigationPages(BottomNavigationMenu.joinMenuIds(selection))
        }
    }

    override fun loggerName() = "BottomNavigationEditor"

    companion object {
        /**
         * The bar holds five pages, or six when a homepage is present and transactions are enabled
         * (see maxVisibleItemsFor).
         */
        private const val MAX_VISIBLE_NAV_MENU_ITEMS = 5

        private fun containsHomepage(map: Map<String, Boolean>) = map.containsKey("HOMEPAGE")

        private fun maxVisibleItemsFor(hasHomepage: Boolean, transactionEnabled: Boolean): Int {
            return if (hasHomepage && transactionEnabled) {
                MAX_VISIBLE_NAV_MENU_ITEMS + 1
            } else {
                MAX_VISIBLE_NAV_MENU_ITEMS
            }
        }
    }

    /**
     * Adapter positions map to data indices as follows. Position 0 is the header, positions 1 to
     * max hold data indices 0 to max-1, position max+1 is the divider, later rows hold data index
     * position-2, and the last position is the toggle when it is shown.
     */
    class BottomNavigationAdapter(rows: ArrayList<AccountMenuItem>, listener: EditAdapterListener, private val showTransactionsToggle: Boolean, private val transactionsEnabled: Boolean) : QuoteEditAdapter<AccountMenuItem>(rows, listener) {
        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            bindRow(viewHolder as EditViewHolder<AccountMenuItem>, position)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): EditViewHolder<AccountMenuItem> {
            when (viewType) {
                VIEW_TYPE_HEADER -> return EditViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.bottom_menu_editor_header, viewGroup, false), getListener())
                VIEW_TYPE_DIVIDER -> return EditViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.bottom_menu_editor_more, viewGroup, false), getListener())
                VIEW_TYPE_TOGGLE -> return ToggleViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.bottom_menu_editor_transactions_toggle, viewGroup, false), getListener())
                else -> return ItemViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.bottom_menu_editor_row, viewGroup, false), getListener())
            }
        }

        override fun onItemClick(position: Int, vh: EditViewHolder<AccountMenuItem>) = Unit

        private fun bindRow(holder: EditViewHolder<AccountMenuItem>, position: Int) {
            val separatorPosition = separatorPosition()
            var bindItem: AccountMenuItem? = null
            // Example: max 5, 8 items and the toggle shown give 11 rows. Rows 1–5 hold items 0–4,
            // row 6 is the divider, rows 7–9 hold items 5–7, and row 10 is the toggle.
            if (position in 1..maxVisibleCount()) {
                bindItem = getItem(position - 1)
            }
            if (isMovableRow(position)) {
                bindItem = getItem(position - 2)
            }
            // Rows above the separator are marked checked. The header, divider and toggle rows
            // bind null.
            bindItem?.setChecked(position < separatorPosition)
            holder.bind(bindItem)
        }

        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> VIEW_TYPE_HEADER
                hasExtraItems() && position == separatorPosition() -> VIEW_TYPE_DIVIDER
                showTransactionsToggle && position == lastPosition() -> VIEW_TYPE_TOGGLE
                else -> VIEW_TYPE_ITEM
            }
        }

        /**
         * The divider adds one row only when there are more items than fit in the bar.
         */
        override fun getItemCount(): Int {
            return when {
                hasExtraItems() -> getDataSize() + 2
                else -> getDataSize() + 1
            }.plus(if (showTransactionsToggle) 1 else 0)
        }

        private fun maxVisibleCount(): Int {
            // The toggle flag doubles as the has-homepage argument, which matches how the activity
            // builds this adapter.
            return maxVisibleItemsFor(showTransactionsToggle, transactionsEnabled)
        }

        private fun separatorPosition(): Int {
            return maxVisibleCount() + 1
        }

        private fun isMovableRow(position: Int): Boolean {
            return hasExtraItems() && position > separatorPosition() &&
                    (showTransactionsToggle && position < lastPosition() || !showTransactionsToggle)
        }

        private fun hasExtraItems() = getDataSize() > maxVisibleCount()

        private fun lastPosition() = itemCount - 1

        override fun onItemMoved(fromPosition: Int, toPosition: Int) {
            // Rejects moves that touch the toggle or any row past the data. With 11 rows and the
            // toggle shown, the bound is 9, so a move to or from row 10 is ignored.
            if (fromPosition > (if (showTransactionsToggle) lastPosition() else itemCount) - 1 ||
                    toPosition > (if (showTransactionsToggle) lastPosition() else itemCount) - 1) {
                return
            }
            val separatorPosition = separatorPosition()
            when (toPosition) {
                0 -> moveItem(fromPosition, 1)
                // A row dropped on the divider stays on its own side of it. A drag that starts on
                // the divider itself moves nothing.
                separatorPosition -> {
                    when {
                        fromPosition > separatorPosition -> {
                            moveItem(fromPosition, separatorPosition + 1)
                            notifyItemChanged(separatorPosition + 1)
                        }
                        fromPosition < separatorPosition -> {
                            moveItem(fromPosition, separatorPosition - 1)
                            notifyItemChanged(separatorPosition - 1)
                        }
                    }
                }
                else -> {
                    moveItem(fromPosition, toPosition)
                    notifyItemChanged(toPosition)
                }
            }
            // Rebinding the source row recomputes its checked state for its new section.
            notifyItemChanged(fromPosition)
        }

        /**
         * Converts adapter positions to data indices by subtracting 1 above the separator and 2
         * below it, then bubbles the item with adjacent swaps. Example: separator 6, moving from 7
         * to 2 gives indices 5 to 1, and the swaps (5,4), (4,3), (3,2), (2,1) leave the item at
         * index 1.
         */
        private fun moveItem(from: Int, to: Int) {
            val separatorPosition = separatorPosition()
            var fromPosition = if (from < separatorPosition) from - 1 else from - 2
            var toPosition = if (to < separatorPosition) to - 1 else to - 2
            if (fromPosition < toPosition) {
                while (fromPosition < toPosition) {
                    // The pre-increment is evaluated after the first argument, so each step swaps
                    // an index with the next one.
                    Collections.swap(getItems(), fromPosition, ++fromPosition)
                }
            } else {
                toPosition++
                while (toPosition <= fromPosition) {
                    Collections.swap(getItems(), fromPosition, fromPosition - 1)
                    fromPosition--
                }
            }
            notifyItemMoved(from, to)
        }

        companion object {
            private const val VIEW_TYPE_ITEM = 0
            private const val VIEW_TYPE_HEADER = 1
            private const val VIEW_TYPE_DIVIDER = 2
            private const val VIEW_TYPE_TOGGLE = 3
        }

        internal inner class ItemViewHolder(view: View, listener: EditAdapterListener) : EditViewHolder<AccountMenuItem>(view, listener) {

            private val titleView = view.findViewById<TextView>(R.id.row_text)
            private val iconView = view.findViewById<ImageView>(R.id.row_img)
            private val rearrangeButton = view.findViewById<ImageView>(R.id.ImageButtonRearrange)
            private var primaryColor = BaseUIUtil.getColorFromAttr(view, R.attr.primary_text)
            private var secondaryColor = BaseUIUtil.getColorFromAttr(view, R.attr.secondary_text)

            override fun bind(rowItem: AccountMenuItem) {
                super.bind(rowItem)
                titleView.text = rowItem.displayName
                // The number field is used as the icon's drawable resource.
                iconView.setImageResource(rowItem.number!!)
                if (rowItem.isActive()) {
                    titleView.setTextColor(primaryColor)
                    ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(primaryColor))
                    ImageViewCompat.setImageTintList(rearrangeButton, ColorStateList.valueOf(primaryColor))
                } else {
                    titleView.setTextColor(secondaryColor)
                    ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(secondaryColor))
                    ImageViewCompat.setImageTintList(rearrangeButton, ColorStateList.valueOf(secondaryColor))
                }
            }
        }

        internal inner class ToggleViewHolder(view: View, listener: EditAdapterListener) : EditViewHolder<AccountMenuItem>(view, listener) {
            init {
                // The switch takes its initial state before the listener is attached, so that
                // assignment does not trigger applyToggle.
                itemView.findViewById<SwitchCompat>(R.id.toggle).apply {
                    isChecked = transactionsEnabled
                    setOnCheckedChangeListener { _, checked ->
                        applyToggle(checked)
                    }
                }
            }

            /**
             * The listener here is the activity. Its onDismissed3 saves the current selection
             * first, then the new setting is stored, and onShown rebuilds the rows from storage
             * using that setting.
             */
            private fun applyToggle(checked: Boolean) {
                this@BottomNavigationAdapter.getListener().onDismissed3()
                UserPersistentStorage.current()?.saveTransactionsInNavBar(checked)
                this@BottomNavigationAdapter.getListener().onShown()
            }
        }
    }
}
