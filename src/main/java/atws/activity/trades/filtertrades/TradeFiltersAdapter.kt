/*
 * Backs a filter screen list with one row per filter type, each showing its filters as chips, plus
 * an optional footer row of switches and buttons. setTradeFilters builds the items and a neighbor
 * graph in which each filter is linked, grouped by type, to the other filters passed in the same
 * list. addFilterItem and addFilterItems add items to the rows. Tapping a chip runs
 * setItemSelected, which uses that graph to disable filters of other types that no selected filter
 * still pairs with, re-enables them through enableItemIfAllowed, and refreshes the changed rows.
 * getSelectedFilters reads the selection back.
 */
package atws.activity.trades.filtertrades

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import atws.app.R

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * onNavigation runs after the action of any footer button.
 */
class TradeFiltersAdapter(private val onNavigation: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * selected is the chip's checked state; enabled is cleared when a selection in another type
     * excludes the item, and a selected item stays clickable even while disabled.
     */
    class FilterItem(
        val title: String,
        val type: FilterTradesViewModel.TradeFilterType,
        var selected: Boolean,
        var enabled: Boolean = true
    )

    class ButtonItem(val iconRes: Int, val title: String, val clickRunnable: Runnable)
    class SwitchItem(val id: Int, val title: String, var checked: Boolean)

    /**
     * neighbors groups, by type, the items that appeared together with item in a setTradeFilters
     * list; the selection rules read only this map.
     */
    class FilterNode(
        val item: FilterItem,
        val neighbors: HashMap<FilterTradesViewModel.TradeFilterType, HashSet<FilterItem>>
    )

    /**
     * Types kept in TradeFilterType declaration order; a type's index here is its adapter
     * position.
     */
    private val categories = mutableListOf<FilterTradesViewModel.TradeFilterType>()
    /**
     * Items per type; once a type has more than one item its list is sorted by title, and titles
     * are unique within a type.
     */
    private val filtersByType = hashMapOf<FilterTradesViewModel.TradeFilterType, ArrayList<FilterItem>>()
    /**
     * Keyed by title, so two filters with the same name share one node and one FilterItem.
     */
    private val filterNodes = hashMapOf<String, FilterNode>()
    val switches = arrayListOf<SwitchItem>()
    private val buttons = mutableListOf<ButtonItem>()
    /**
     * Set by the first onCreateViewHolder call and reused afterwards.
     */
    private var inflater: LayoutInflater? = null

    inner class CategoryViewHolder(private val parent: ViewGroup, private val layoutInflater: LayoutInflater) :
        RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.filter_trades_item, parent, false)) {

        private val titleView: TextView = itemView.findViewById(R.id.title_textview)
        private val chipGroup: ChipGroup = itemView.findViewById(R.id.filter_items_chipgroup)

        /**
         * Rebuilds every chip of the row from list, so state changes reach the screen only when
         * the row is rebound, as after notifyItemChanged.
         */
        fun bind(category: FilterTradesViewModel.TradeFilterType, list: List<FilterItem>?) {
            titleView.text = category.title
            chipGroup.removeAllViews()

            list?.forEach { item ->
                val chip = layoutInflater.inflate(R.layout.filter_chip_item, parent, false) as Chip
                chip.text = item.title
                chip.isChecked = item.selected
                // A selected chip stays clickable even when disabled, so it can always be
                // deselected.
                chip.isEnabled = item.selected || item.enabled

                chip.setOnClickListener {
                    if (item.enabled || item.selected) {
                        // Items with no node, such as ones from addFilterItems under a title
                        // setTradeFilters never saw, can only be deselected.
                        filterNodes[item.title]?.also {
                            setItemSelected(it, !item.selected)
                        } ?: run {
                            item.selected = false
                        }
                    }
                    // Refreshes only this chip; other rows change through the notifyItemChanged
                    // calls in setItemSelected.
                    chip.isEnabled = item.selected || item.enabled
                }

                chipGroup.addView(chip)
            }
        }
    }

    class FooterViewHolder(private val parent: ViewGroup, private val layoutInflater: LayoutInflater) :
        RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.filter_trades_footer_item, parent, false)) {


        private val switchesLayout: LinearLayout = itemView.findViewById(R.id.switches_linearlayout)
        private val buttonsLayout: LinearLayout = itemView.findViewById(R.id.buttons_linearlayout)
        /**
         * Cached by title across rebinds, so each title is inflated once and a later item with a
         * seen title reuses the first view and its listeners.
         */
        private val switchViews = hashMapOf<String, View>()
        private val buttonViews = hashMapOf<String, View>()

        fun bindItems(switchesList: ArrayList<SwitchItem>, actualButtonsList: List<ButtonItem>, onNavigation: () -> Unit) {
            if (switchesList.isNotEmpty()) {
                switchesLayout.removeAllViews()
                // Only titles without a cached view are inflated; the emptied layout is then
                // refilled from the cache.
                switchesList.filterNot { switchViews.containsKey(it.title) }.forEach {
                    val switchLayout = layoutInflater.inflate(R.layout.switch_item, parent, false).also { switch ->
                        switch.findViewById<TextView>(R.id.title_textview).text = it.title

                        val switchSwitch = switch.findViewById<SwitchCompat>(R.id.switch_switch)
                        switchSwitch.isChecked = it.checked
                        // Writes the state into the SwitchItem, which is how the public switches
                        // list exposes the user's choice.
                        switchSwitch.setOnCheckedChangeListener { _, isChecked -> it.checked = isChecked }

                        // Tapping anywhere on the row toggles the switch, which fires the listener
                        // above.
                        switch.setOnClickListener {
                            switchSwitch.isChecked = !switchSwitch.isChecked
                        }
                    }
                    switchViews[it.title] = switchLayout
                }

                switchViews.forEach {
                    switchesLayout.addView(it.value)
                }

                switchesLayout.visibility = View.VISIBLE
            } else {
                switchesLayout.visibility = View.GONE
            }

            if (actualButtonsList.isNotEmpty()) {
                buttonsLayout.removeAllViews()
                actualButtonsList.filterNot { buttonViews.containsKey(it.title) }.forEach {
                    val buttonLayout =
                        layoutInflater.inflate(R.layout.button_with_image_item, parent, false).also { button ->
                            button.findViewById<TextView>(R.id.title_textview).text = it.title
                            button.findViewById<ImageView>(R.id.icon_imageview).setImageResource(it.iconRes)
                            // The item's own runnable runs before onNavigation.
                            button.setOnClickListener { _ ->
                                it.clickRunnable.run()
                                onNavigation.invoke()
                            }
                        }
                    buttonViews[it.title] = buttonLayout
                }

                buttonViews.forEach {
                    buttonsLayout.addView(it.value)
                }

                buttonsLayout.visibility = View.VISIBLE
            } else {
                buttonsLayout.visibility = View.GONE
            }
        }
    }

    fun addButton(button: ButtonItem) {
        buttons.add(button)
    }

    /**
     * The first item of a type creates its row; later items join the list unless the title is
     * already there, in which case a selected duplicate selects the existing node instead. A first
     * item's selected flag is stored but does not run setItemSelected.
     */
    fun addFilterItem(filterItem: FilterItem) {
        if (filtersByType[filterItem.type] == null) {
            filtersByType[filterItem.type] = arrayListOf(filterItem)
            val t = FilterTradesViewModel.TradeFilterType.entries
            // Insert position follows the declaration order of the filter types
            val insertIndex = categories.indexOfFirst { type -> t.indexOf(filterItem.type) < t.indexOf(type) }

            // Inserts before the first category declared after the new type, or appends if there is
            // none. Example: declared A, B, C with categories [A, C]; adding B gives index 1 and
            // [A, B, C].
            if (insertIndex == -1) {
                categories.add(filterItem.type)
            } else {
                categories.add(insertIndex, filterItem.type)
            }
        } else {
            val hasSameItem = filtersByType[filterItem.type]?.let { list ->
                list.isNotEmpty() && list.any { it.title == filterItem.title }
            } ?: false

            if (!hasSameItem) {
                filtersByType[filterItem.type]?.add(filterItem)
                filtersByType[filterItem.type]?.also {
                    if (it.size > 1) {
                        it.sortBy { it.title }
                    }
                }
            } else if (filterItem.selected) {
                filterNodes[filterItem.title]?.also { setItemSelected(it, true) }
            }
        }
    }

    /**
     * Each filter becomes a neighbor of every other one in the list, including ones of its own
     * type. Example: [X of type A, Y of type B, Z of type B] gives X {B: Y, Z}, Y {A: X; B: Z} and
     * Z {A: X; B: Y}. Later calls add to the existing sets, since items are reused by title.
     */
    fun setTradeFilters(tradeFilters: List<FilterTradesViewModel.TradeFilter>) {
        // neighborCount sets only the initial HashMap capacity of a newly created node.
        val filterItemMap = tradeFilters.map { getOrCreateItem(it, tradeFilters.size - 1) }

        filterItemMap.forEachIndexed { index, filterItem ->
            addFilterItem(filterItem)

            for (i in 0..<index) {
                addNeighbor(filterItem.title, filterItemMap[i])
            }

            for (i in index + 1..<filterItemMap.size) {
                addNeighbor(filterItem.title, filterItemMap[i])
            }
        }
    }

    /**
     * Does nothing when the title has no node; otherwise adds to the set for the neighbor's type
     * or creates it.
     */
    private fun addNeighbor(filterItemTitle: String, neighborItem: FilterItem) {
        filterNodes[filterItemTitle]?.neighbors?.get(neighborItem.type)?.also {
            it.add(neighborItem)
        } ?: run {
            filterNodes[filterItemTitle]?.neighbors?.put(neighborItem.type, hashSetOf(neighborItem))
        }
    }

    /**
     * Items added here start selected and disabled, and have no node unless setTradeFilters
     * already made one for the title.
     */
    fun addFilterItems(filterItems: List<FilterTradesViewModel.TradeFilter>) {
        filterItems.forEach { addFilterItem(FilterItem(it.name, it.type, true, false)) }
    }

    fun addSwitch(switch: SwitchItem) {
        switches.add(switch)
    }

    /**
     * An existing node with the same title wins, so the type first seen for a title is kept.
     */
    private fun getOrCreateItem(filterItem: FilterTradesViewModel.TradeFilter, neighborCount: Int): FilterItem {
        val title = filterItem.name
        return filterNodes[title]?.item ?: run {
            FilterItem(title, filterItem.type, false).also {
                filterNodes[title] = FilterNode(it, HashMap(neighborCount))
            }
        }
    }

    /**
     * Builds a TradeFilter from each selected item's title and the type of the row holding it.
     */
    fun getSelectedFilters(): Set<FilterTradesViewModel.TradeFilter> {
        return filtersByType.flatMap { (type, list) ->
            list.mapNotNull { if (it.selected) FilterTradesViewModel.TradeFilter(it.title, type) else null }
        }.toSet()
    }

    /**
     * Enables the node's item unless some type other than the node's and itemToCheck's has a
     * selection while none of the node's neighbors of that type is selected; types where the node
     * has no neighbors are skipped. Example: X of type A with neighbors {B: Y}; if W of type B is
     * selected and Y is not, X stays disabled, and once Y is selected, or nothing in B is, X is
     * enabled and its row refreshed.
     */
    private fun enableItemIfAllowed(filterNode: FilterNode, itemToCheck: FilterItem) {
        var itemAllowed = true

        for (type in categories) {
            if (type == filterNode.item.type || type == itemToCheck.type) {
                continue
            }

            filterNode.neighbors[type]?.let { set ->
                val selectedExists = set.any { it.selected }
                if (selectedExists) {
                    // Ends the check for this type only, acting as continue.
                    return@let
                }

                val selectedExistsInType = filtersByType[type]?.any { it.selected } ?: false
                if (selectedExistsInType) {
                    itemAllowed = false
                }
            }
        }

        if (itemAllowed && !filterNode.item.enabled) {
            filterNode.item.enabled = true
            notifyItemChanged(categories.indexOf(filterNode.item.type))
        }
    }

    /**
     * Names without a node are ignored; matches go through setItemSelected so the disabling rules
     * apply too.
     */
    fun applySelectedFilters(filters: Set<FilterTradesViewModel.TradeFilter>) {
        filters.forEach {
            filterNodes[it.name]?.also { node ->
                setItemSelected(node, true)
            }
        }
    }

    /**
     * After setting the flag, chooses which items of the same type to re-evaluate from how many
     * remain selected there: none means every item, so all exclusions can lift; one after a select
     * means a first selection, so every unselected item of the type is processed; otherwise only
     * the changed item.
     */
    private fun setItemSelected(filterNode: FilterNode, selected: Boolean) {
        filterNode.item.selected = selected

        val filtersToRespond = filtersByType[filterNode.item.type]?.filter { it.selected }
        val len = filtersToRespond?.size
        // Example: lists [X of A, Y of B] and [W of A, Z of B]; selecting X leaves one selected in
        // A, so W is processed, W's neighbor Z has no selected link into A, and Z is disabled with
        // row B refreshed.
        val itemsToProcess: Iterable<FilterItem>? = if (len == 0) {
            filtersByType[filterNode.item.type]
        } else if (len == 1) {
            if (selected) {
                filtersByType[filterNode.item.type]?.filter { !it.selected }
            } else {
                listOf(filterNode.item)
            }
        } else {
            listOf(filterNode.item)
        }

        itemsToProcess?.forEach { filter ->
            val neighborNode = filterNodes[filter.title]
            val hasSelected = filtersToRespond?.isNotEmpty() ?: false

            if (!filter.selected && hasSelected) {
                // Disable neighbors of other types that no selected item of this type still allows
                neighborNode?.neighbors
                    ?.filter { it.key != filter.type }
                    ?.forEach {
                        for (neighbor in it.value) {
                            // The neighbor's own links back into filter's type; a selected one
                            // there keeps the neighbor enabled.
                            val additional = filterNodes[neighbor.title]?.neighbors?.get(filter.type)
                            if (additional?.any { s -> s.selected } == true) {
                                continue
                            } else if (!neighbor.enabled) {
                                continue
                            }
                            neighbor.enabled = false
                            notifyItemChanged(categories.indexOf(it.key))
                        }
                    }

                // The changed item, when selected, may itself be disabled by another type and is
                // rechecked.
                if (filterNode.item.selected) {
                    enableItemIfAllowed(filterNode, filterNode.item)
                }
            } else {
                // Here filter is selected or its type has no selection, so each neighbor is
                // rechecked with filter's type left out of the check.
                neighborNode?.neighbors?.values?.forEach {
                    it.forEach { neighbor ->
                        enableItemIfAllowed(filterNodes[neighbor.title] ?: return@forEach, filter)
                    }
                }
            }
        }
    }

    /**
     * The footer row exists only when there is at least one switch or button.
     */
    override fun getItemCount(): Int {
        return if (switches.isEmpty() && buttons.isEmpty()) {
            filtersByType.size
        } else {
            filtersByType.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The position right after the last category is the footer (type 1); every other position
        // is a category row.
        return if (position == filtersByType.keys.size) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CategoryViewHolder) {
            // addFilterItem adds a type to categories and filtersByType together, so every
            // position below the footer maps to a type.
            val title = categories[position]
            holder.bind(title, filtersByType[title])
        } else if (holder is FooterViewHolder) {
            holder.bindItems(switches, buttons, onNavigation)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The inflater from the first parent is kept for all later holders.
        val inflater = inflater ?: LayoutInflater.from(parent.context).also { inflater = it }
        if (viewType == 1) {
            return FooterViewHolder(parent, inflater)
        }
        return CategoryViewHolder(parent, inflater)
    }
}
