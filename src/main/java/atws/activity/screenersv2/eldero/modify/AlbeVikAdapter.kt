/*
 * Drives the list of the screener modify screen: a ListAdapter diffs lists of IAlbeVikItem rows,
 * maps each row's itemType id to a view holder with its own layout, and binds the row's data into
 * it. User actions in the holders are reported outward through AlbeVikListener, and the adapter
 * keeps no row state beyond currentList, so callers change the screen by submitting a new list.
 * Click handlers look up their item in currentList when tapped, so they act on the latest
 * submitted list rather than the one seen at bind time. Selector rows can open a popup of values
 * through the ViewActionHandler, and an item decoration adjusts spacing under theme label rows.
 */
package atws.activity.screenersv2.eldero.modify

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.activity.screenersv2.ScreenerTypeHolder
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.ADD_CRITERIA_PANEL
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.CRITERIA_SECTION_TITLE
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.FILTER_TOGGLE_ITEM
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.PLAIN_SELECTOR_ITEM
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.SCREENER_NAME_EDITOR
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.SELECTOR_ITEM
import atws.activity.screenersv2.eldero.modify.IAlbeVikItem.ItemType.THEME_NEW_LABEL
import atws.app.R
import atws.shared.util.BaseUIUtil
import com.google.android.material.textfield.TextInputLayout
import app.decor.SpacingDecoration
import albevik.AlbeVikItemDiffCallback
import albevik.PopUpMenuItemClickedParams
import app.nav.AppFacade
import resources.AndroidResources
import utils.BinarySelector
import utils.getItemForHolder
import utils.inflateView
import app.view.ViewActionHandler

/**
 * The recyclerView is used only in init to install the spacing decoration; each construction adds
 * one more decoration to it.
 */
internal class AlbeVikAdapter(
    private val listener: AlbeVikListener,
    private val popupListManager: ViewActionHandler,
    recyclerView: RecyclerView,
) : ListAdapter<IAlbeVikItem, AlbeVikAdapter.ItemViewHolder>(AlbeVikItemDiffCallback) {

    init {
        recyclerView.addItemDecoration(
            SpacingDecoration(
                listener = object : SpacingDecoration.OffsetProvider {

                    // The dimension is negated, so a THEME_NEW_LABEL row reports a negative bottom
                    // offset; for example, a 16 px dimension gives -16.
                    private val gap: Int = AndroidResources.dimen(R.dimen.component_gap_x2).let { -it }
                    override fun getBottomOffset(position: Int): Int = with(currentList) {
                        when {
                            // Positions outside the current list, such as -1 for a view with no
                            // adapter position, get no offset instead of throwing from get().
                            position < 0 || position >= size -> 0
                            get(position).itemType == IAlbeVikItem.ItemType.THEME_NEW_LABEL -> gap
                            else -> 0
                        }
                    }
                },
                null,
            )
        )
    }

    /**
     * The casts rely on onCreateViewHolder building the matching holder for each itemType id; a
     * row whose type and holder disagree throws ClassCastException here.
     */
    private fun bindItem(holder: ItemViewHolder, position: Int) = with(currentList[position]) {
        when (itemType) {
            SELECTOR_ITEM -> (holder as SelectorViewHolder).bindItem(this as SelectorItem)
            
            PLAIN_SELECTOR_ITEM -> (holder as PlainSelectorViewHolder).bindItem(this as PlainSelectorItem)
            
            FILTER_TOGGLE_ITEM -> (holder as FilterToggleViewHolder).bindItem(this as FilterToggleItem)
            
            ADD_CRITERIA_PANEL -> (holder as AddCriteriaPanelViewHolder).bindItem(this as AddCriteriaPanelItem)
            
            SCREENER_NAME_EDITOR -> (holder as NameEditorViewHolder).bindItem(this as ScreenerNameEditorItem)

            // These holders show fixed layout content, and any click wiring is set once in their
            // init, so there is nothing to bind per row.
            THEME_NEW_LABEL,
            CRITERIA_SECTION_TITLE -> Unit // do nothing
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = bindItem(holder, position)

    /**
     * The returned id is the key that onCreateViewHolder maps back to a holder class.
     */
    override fun getItemViewType(position: Int) = currentList[position].itemType.id

    override fun onCreateViewHolder(parent: ViewGroup, id: Int): ItemViewHolder = when (id) {
        SELECTOR_ITEM.id -> SelectorViewHolder(parent)
        PLAIN_SELECTOR_ITEM.id -> PlainSelectorViewHolder(parent)
        FILTER_TOGGLE_ITEM.id -> FilterToggleViewHolder(parent)
        THEME_NEW_LABEL.id -> ThemeNewLabelViewHolder(parent)
        ADD_CRITERIA_PANEL.id -> AddCriteriaPanelViewHolder(parent)
        CRITERIA_SECTION_TITLE.id -> CriteriaSectionTitleViewHolder(parent)
        SCREENER_NAME_EDITOR.id -> NameEditorViewHolder(parent)

        else -> SelectorViewHolder(parent)
    }

    private inner class CriteriaSectionTitleViewHolder(parent: ViewGroup) : ItemViewHolder(
        parent,
        R.layout.screener_modify_criteria_section_title_view_holder,
    ) {

        init {
            // The button reports the request with true as the dismissListener argument.
            itemView.requireViewById<Button>(R.id.btnClearAll).setOnClickListener {
                listener.onClearAllRequested(true)
            }
        }
    }

    private inner class FilterToggleViewHolder(
        parent: ViewGroup,
    ) : ItemViewHolder(parent, R.layout.screener_modify_filter_toggle_view_holder) {

        val binarySelector: BinarySelector = itemView.requireViewById(R.id.binarySelector)

        init {
            // The first option of the selector stands for INDUSTRY and the second for THEME;
            // bindItem applies the same mapping in reverse.
            binarySelector.onParamsChangedListener = { params ->
                listener.onFilterToggled(
                    if (params.isFirstSelected) FilterToggleItem.Selection.INDUSTRY else FilterToggleItem.Selection.THEME
                )
            }
        }

        fun bindItem(item: FilterToggleItem) {
            // The selector is always enabled, and its selection is taken from the item on every
            // bind.
            binarySelector.setParams(BinarySelector.BinarySelectorParams(
                isFirstSelected = item.selection == FilterToggleItem.Selection.INDUSTRY,
                isEnabled = true,
            ))
        }
    }

    private inner class AddCriteriaPanelViewHolder(parent: ViewGroup) : ItemViewHolder(
        parent,
        R.layout.screener_modify_add_criteria_panel_view_holder,
    ) {

        /**
         * The listener is accepted here because AlbeVikListener extends
         * ScreenerTypeHolder.ScreenerTypeListener.
         */
        val addCriteriaPanel: ScreenerTypeHolder = itemView.requireViewById<View>(R.id.addCriteriaPanelViewHolder).let {
            ScreenerTypeHolder(it, listener)
        }

        fun bindItem(item: AddCriteriaPanelItem) {
            addCriteriaPanel.setMultiSortEnabled(item.isMultiSortEnabled)
        }
    }

    private inner class PlainSelectorViewHolder(parent: ViewGroup) : ItemViewHolder(
        parent,
        R.layout.screener_modify_plain_selector_view_holder,
    ) {

        private val icon: ImageView = itemView.requireViewById(R.id.ivIcon)
        private val labelView: TextView = itemView.requireViewById(R.id.tvLabel)
        private val valueView: TextView = itemView.requireViewById(R.id.tvValue)

        init {
            itemView.setOnClickListener {
                // If no PlainSelectorItem is found for this holder, the click is ignored.
                currentList.getItemForHolder<PlainSelectorItem>(holder = this)?.let {
                    listener.onItemClicked(it.id)
                }
            }
            // The arrow's rotation is mirrored between left-to-right and right-to-left layouts,
            // -90 and 90 degrees respectively.
            itemView.requireViewById<ImageView>(R.id.ivArrow).rotation = if (BaseUIUtil.isRtlLayout()) 90F else -90F
        }

        fun bindItem(item: PlainSelectorItem) {
            icon.setImageResource(item.iconResId)
            labelView.text = item.label
            valueView.text = item.value
        }
    }

    private inner class NameEditorViewHolder(parent: ViewGroup) : ItemViewHolder(
        parent,
        R.layout.screener_modify_name_editor_view_holder,
    ) {

        private val inputLayout: TextInputLayout = itemView.requireViewById(R.id.tilInput)
        private val editText: EditText = itemView.requireViewById(R.id.etInput)

        /**
         * Every edit clears any shown error and reports the whole current text, or an empty string
         * when the text is null.
         */
        private val textWatcher: TextWatcher = object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // do nothing
            }

            override fun afterTextChanged(s: Editable?) {
                inputLayout.error = null
                listener.onNameChanged(editText.text?.toString().orEmpty())
            }
        }

        init {
            editText.setOnFocusChangeListener { _, hasFocus -> onFocusChanged(hasFocus) }
            editText.setOnEditorActionListener { _, actionId, _ -> onEditorAction(actionId) }
        }

        private fun onFocusChanged(hasFocus: Boolean) {
            if (hasFocus) {
                // Posting defers the select-all until the current focus handling has finished on
                // the UI thread.
                editText.post { selectAllText() }
            } else {
                // The keyboard is hidden only when focus has not moved to another EditText in the
                // top activity.
                AppFacade.getTopActivity()?.let {
                    if (it.currentFocus !is EditText) {
                        BaseUIUtil.hideKeyboard(it)
                    }
                }
            }
        }

        private fun onEditorAction(actionId: Int): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Clearing focus triggers onFocusChanged(false), which hides the keyboard;
                // returning false still lets the editor's default handling of the action run.
                editText.clearFocus()
            }

            return false
        }

        private fun selectAllText() {
            editText.selectAll()
        }

        fun bindItem(item: ScreenerNameEditorItem) {
            // The counter shows the typed length against item.maxLength, for example 12/30.
            inputLayout.isCounterEnabled = true
            inputLayout.counterMaxLength = item.maxLength

            // The error text is shown only while the item flags a blank name; otherwise any
            // earlier error is cleared.
            inputLayout.error = when {
                item.isBlankInputError -> AndroidResources.string(R.string.NAME_MUST_BE_PROVIDED)
                else -> null
            }

            // Android applies InputFilters to setText as well, so with a maxLength of 30 a bound
            // name of 35 characters is cut to its first 30.
            editText.filters = arrayOf(InputFilter.LengthFilter(item.maxLength))
            // Detach the watcher so that setting the bound name is not reported as a user edit
            editText.removeTextChangedListener(textWatcher)
            editText.setText(item.name)
            editText.addTextChangedListener(textWatcher)
        }
    }

    private inner class SelectorViewHolder(parent: ViewGroup) : ItemViewHolder(
        parent,
        R.layout.screener_modify_selector_view_holder,
    ) {

        private val icon: ImageView = itemView.requireViewById(R.id.ivIcon)
        private val labelView: TextView = itemView.requireViewById(R.id.tvLabel)
        private val valueSelectorBackground: View = itemView.requireViewById(R.id.valueSelectorBackground)
        private val valuesView: TextView = itemView.requireViewById(R.id.tvValuesSelector)

        init {
            // The row's isPopupMenuAction chooses the path: either a popup of key and label pairs
            // anchored on the value area, or an onItemClicked report carrying the row id.
            valueSelectorBackground.setOnClickListener {
                currentList.getItemForHolder<SelectorItem>(this)?.let { selectorItem ->
                    if (selectorItem.isPopupMenuAction) {
                        // The popup receives the pairs from loadValues, the row's current value,
                        // and accessors for each pair's key and label; choosing an entry reports
                        // the row id, key and label with true.
                        popupListManager.bindView(
                            valueSelectorBackground,
                            listener.loadValues(selectorItem.id),
                            selectorItem.currentValue,
                            Pair<String, String>::first,
                            Pair<String, String>::second,
                            { (key, label): Pair<String, String> ->
                                listener.onValueChanged(PopUpMenuItemClickedParams(selectorItem.id, key, label), true)
                            },
                        )
                    } else {
                        listener.onItemClicked(selectorItem.id)
                    }
                }
            }
        }

        fun bindItem(item: SelectorItem) {
            icon.setImageResource(item.iconResId)
            labelView.text = item.label
            valuesView.text = item.currentValue
        }
    }

    private inner class ThemeNewLabelViewHolder(parent: ViewGroup) : ItemViewHolder(
        parent,
        R.layout.screener_modify_theme_new_label,
    )

    /**
     * Receives every change made in the rows: value picks, name edits, row clicks, clear-all and
     * filter toggles.
     */
    internal interface AlbeVikListener : ScreenerTypeHolder.ScreenerTypeListener {

        fun onValueChanged(params: PopUpMenuItemClickedParams, dismissListener: Boolean)

        fun onNameChanged(name: String)

        /**
         * Returns the pairs of key and label offered in a selector row's popup, or null.
         */
        fun loadValues(id: String): List<Pair<String, String>>?

        fun onItemClicked(id: String)

        fun onClearAllRequested(dismissListener: Boolean)

        fun onFilterToggled(selection: FilterToggleItem.Selection)
    }

    /**
     * Inflates the given layout into the parent, which every row holder uses for its itemView.
     */
    abstract class ItemViewHolder(parent: ViewGroup, layoutResId: Int) : RecyclerView.ViewHolder(parent.inflateView(layoutResId))
}
