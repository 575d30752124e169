/*
 * Shows a searchable list of symbols that the user ticks to build symbol filters for trades, with
 * the chosen symbols mirrored as removable pills in a horizontal strip. Typing in the search field
 * calls viewModel.search. The view model then emits symbolsLiveData, and onSymbolsChanged pushes
 * the visible items into symbolsAdapter and syncs each pill through updateSymbol. Row toggles,
 * pill removal (onFilterApplied), select-all and clear-all all change the view model's selection
 * and then call refreshState. The view model must exist (onCreateGuarded2) before
 * createContentView reads viewModel.symbols, and the Done button returns getResultFilters to the
 * hosting activity.
 */
package atws.activity.trades.symbolsearch

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import atws.activity.base.BaseFragment
import atws.activity.trades.filtertrades.FilterTradesViewModel.TradeFilter
import atws.activity.trades.filtertrades.FilterTradesViewModel.TradeFilterType
import atws.activity.trades.symbolsearch.SymbolSearchViewModel.SymbolItem
import atws.activity.trades.unlimited.FilterPillsAdapter
import atws.activity.trades.unlimited.UnlimitedTradesListener
import atws.app.R
import atws.impact.search.scanner.NoResultPanel
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil

import resources.StringResources

import java.text.MessageFormat

/**
 * Hosts the search screen and listens to the pill strip through UnlimitedTradesListener, so
 * removing a pill flows back into the symbol selection.
 */
class SymbolSearchFragment : BaseFragment<BaseSubscription>(), UnlimitedTradesListener {

    /**
     * Assigned in onCreateGuarded2; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SymbolSearchViewModel
    private var noResultView: View? = null
    private var noResultPanel: NoResultPanel? = null
    private var symbolsAdapter: SymbolSearchAdapter? = null
    private var filterPillsAdapter: FilterPillsAdapter? = null
    private var searchEditText: EditText? = null
    private var backButtonImageView: ImageView? = null
    private var selectAllCheckBox: CheckBox? = null
    private var selectAllLayout: LinearLayout? = null
    /**
     * Built once when the fragment is constructed; onSymbolsChanged fills its single argument with
     * the current search text.
     */
    private val noResultFormat = MessageFormat(StringResources.getString(R.string.TRADES_SYMBOL_SEARCH_NO_RESULT_FOR))

    /**
     * Clears row selection, pills and the view model's symbols together, then unticks select-all
     * so all four stay consistent.
     */
    private fun clearAllClick(view: View) {
        symbolsAdapter?.clearSelection()
        filterPillsAdapter?.clear()
        viewModel.clearSymbols()
        selectAllCheckBox?.isChecked = false
    }

    /**
     * Does nothing when the fragment is detached, because activity is null.
     */
    private fun backButtonClick(view: View) {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * This screen keeps no live subscription; all its data comes from the view model.
     */
    override fun createSubscription(key: SubscriptionKey, vararg extraData: Any?) =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun getSubscriptionName(): String = "SymbolSearchFragment"

    /**
     * Passing arguments as default state lets the view model read the bundle given to newInstance,
     * and that state survives process recreation.
     */
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(requireActivity().application, this, arguments)
        )[SymbolSearchViewModel::class.java]
    }

    /**
     * Only the IME search action is consumed (returns true); searching already happens on every
     * text change, so this just hides the keyboard and drops focus.
     */
    private fun onSearchEditorAction(
        editText: EditText, v: TextView?, actionId: Int, event: KeyEvent?
    ): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            var activity = activity
            if (activity == null) {
                getLog().error("FragmentActivity was null inside ${getSubscriptionName()}")
                activity = null
            }
            BaseUIUtil.hideKeyboard(activity)
            editText.clearFocus()
            return true
        }

        return false
    }

    /**
     * Called by a symbol row when it is toggled and by onSymbolsChanged for each visible item; it
     * keeps pills and the select-all tick in step with one symbol's state.
     */
    private fun updateSymbol(filter: TradeFilter, isSelected: Boolean) {
        if (isSelected) filterPillsAdapter?.addFilter(filter) else filterPillsAdapter?.removeFilter(filter)
        selectAllCheckBox?.isChecked = viewModel.isAllSelected()
        viewModel.refreshState()
    }

    /**
     * Deselects the symbol named by the filter and redraws its row. The select-all tick is touched
     * only when rows exist, so an empty result keeps the unticked, disabled state set by
     * onSymbolsChanged.
     */
    override fun onFilterApplied(filter: TradeFilter) {
        viewModel.deselectSymbol(filter.name)
        symbolsAdapter?.refresh(filter.name)
        if ((symbolsAdapter?.itemCount ?: 0) > 0) {
            selectAllCheckBox?.isChecked = viewModel.isAllSelected()
        }
        viewModel.refreshState()
    }

    /**
     * Forwards explicitly to the interface's default implementation, since the name is inherited
     * from more than one supertype.
     */
    override fun onFiltersCleared() {
        super<UnlimitedTradesListener>.onFiltersCleared()
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.symbol_search_fragment, container, false)

        searchEditText = rootView.findViewById(R.id.search_edittext)
        backButtonImageView = rootView.findViewById(R.id.back_button_imageview)
        // The adapter reports each row toggle back through updateSymbol.
        symbolsAdapter = SymbolSearchAdapter(::updateSymbol)
        filterPillsAdapter = FilterPillsAdapter(this)
        selectAllCheckBox = rootView.requireViewById(R.id.select_all_checkbox)
        selectAllLayout = rootView.requireViewById<LinearLayout>(R.id.select_all_linearlayout).apply {
            setOnClickListener(::selectAllClick)
            // The label is recomputed each time accessibility builds node info, so a screen reader
            // hears "deselect all" while the box is ticked and "select all" otherwise.
            accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    node: AccessibilityNodeInfo
                ) {
                    contentDescription =
                        if (selectAllCheckBox?.isChecked == true) {
                            StringResources.getString(R.string.DESELECT_ALL_2)
                        } else StringResources.getString(R.string.SELECT_ALL)
                    super.onInitializeAccessibilityNodeInfo(host, node)
                }
            }
        }

        rootView.requireViewById<View>(R.id.done_button).setOnClickListener(::doneClick)

        rootView.requireViewById<RecyclerView>(R.id.filter_pills_recyclerview).apply {
            // Scrolls the pill strip to the first inserted or changed pill so a newly added pill
            // is visible.
            filterPillsAdapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    super.onItemRangeInserted(positionStart, itemCount)
                    scrollToPosition(positionStart)
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    super.onItemRangeChanged(positionStart, itemCount)
                    scrollToPosition(positionStart)
                }
            })

            // Seeds pills from the view model's already selected symbols, so they reappear when
            // the view is recreated before LiveData emits.
            filterPillsAdapter?.setFilters(
                viewModel.symbols
                        .filter { it.isSelected }.map {
                            TradeFilter(it.symbol, TradeFilterType.SYMBOL)
                        }
            )

            adapter = filterPillsAdapter
            layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }

        rootView.requireViewById<RecyclerView>(R.id.symbols_recyclerview).apply {
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            adapter = symbolsAdapter
            layoutManager = LinearLayoutManager(context)
        }

        rootView.requireViewById<View>(R.id.clear_all_textview).setOnClickListener(::clearAllClick)

        // Keeps both the raw panel view, for visibility toggling, and the NoResultPanel wrapper,
        // for its text.
        val noResultPanelView = rootView.requireViewById<View>(R.id.no_result_panel)
        noResultPanel = NoResultPanel(
            noResultPanelView, R.id.no_result_message,
            R.id.no_result_details, R.id.no_result_image
        ).apply {
            // Starts blank; the message is filled only when a search returns no visible symbols.
            setMessage(null, null)
        }
        noResultView = noResultPanelView

        return rootView
    }

    /**
     * Drops the panel references before the base class releases the root view, so they don't
     * outlive it.
     */
    override fun clearRootView() {
        noResultView = null
        noResultPanel = null
        super.clearRootView()
    }

    /**
     * Observation is bound to viewLifecycleOwner, so it stops when the view is destroyed and
     * restarts with a new view.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        observeSymbols()

        backButtonImageView?.setOnClickListener(::backButtonClick)
        searchEditText?.run {
            setOnEditorActionListener { v, actionId, event -> onSearchEditorAction(this, v, actionId, event) }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Every keystroke searches with the whole current text, not just the changed
                    // range.
                    viewModel.search(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        }
    }

    /**
     * Reads the tick before flipping it: if it was unticked, every visible row is selected;
     * otherwise all selections are cleared.
     */
    private fun selectAllClick(view: View) {
        val isChecked = selectAllCheckBox?.isChecked ?: false
        selectAllCheckBox?.isChecked = !isChecked
        if (!isChecked) {
            symbolsAdapter?.selectAll()
            // Pills are rebuilt from the visible items in symbolsLiveData plus hidden ones already selected.
            filterPillsAdapter?.setFilters(viewModel.symbolsLiveData.value?.filter { !it.isHidden || it.isSelected }?.map {
                TradeFilter(
                    it.symbol, TradeFilterType.SYMBOL
                )
            })
        } else {
            removeSelectedFilters()
        }
        // Runs after both branches so the view model state reflects the new selection.
        viewModel.refreshState()
    }

    /**
     * Removes pills one by one for the items the adapter reports as cleared; if the adapter is
     * null, no pill is removed.
     */
    private fun removeSelectedFilters() {
        symbolsAdapter?.clearSelection()?.forEach {
            filterPillsAdapter?.removeFilter(
                TradeFilter(
                    it.symbol, TradeFilterType.SYMBOL
                )
            )
        }
    }

    /**
     * Sends the view model's filters under the "UNLIMITED_TRADES_FILTERS" extra with
     * SYMBOL_SEARCH_RESULT as the result code, then closes the activity; nothing happens if
     * detached.
     */
    private fun doneClick(view: View) {
        activity?.let {
            val resultFilters = viewModel.getResultFilters()
            val returnIntent = Intent()
            returnIntent.putExtra("UNLIMITED_TRADES_FILTERS", resultFilters)
            it.setResult(ActivityRequestCodes.SYMBOL_SEARCH_RESULT, returnIntent)
            it.finish()
        }
    }

    private fun observeSymbols() {
        viewModel.symbolsLiveData.observe(viewLifecycleOwner) {
            onSymbolsChanged(it)
        }
    }

    /**
     * A null list is ignored. Hidden items are never shown, yet they still count toward the
     * select-all tick below.
     */
    private fun onSymbolsChanged(symbolSearchList: List<SymbolItem>?) {
        symbolSearchList?.let { source ->
            val updatedList = source.filterNot { it.isHidden }
            symbolsAdapter?.setItems(updatedList)

            // Each visible item goes through updateSymbol, so three visible items mean three pill
            // updates and three refreshState calls.
            updatedList.forEach {
                updateSymbol(
                    TradeFilter(
                        it.symbol,
                        TradeFilterType.SYMBOL
                    ), it.isSelected
                )
            }

            if (updatedList.isEmpty()) {
                noResultView?.visibility = View.VISIBLE
                // The typed text is inserted into the no-result message.
                val format = noResultFormat.format(arrayOf(searchEditText?.text.toString()))
                noResultPanel?.setMessage(format, null)
                selectAllCheckBox?.isChecked = false
                selectAllCheckBox?.isEnabled = false
                selectAllLayout?.isEnabled = false
            } else {
                // INVISIBLE rather than GONE keeps the panel's layout space reserved.
                noResultView?.visibility = View.INVISIBLE
                selectAllCheckBox?.run {
                    // Checked only when every symbol, hidden ones included, is selected
                    isChecked = source.all { item -> item.isSelected }
                    isEnabled = true
                }
                selectAllLayout?.isEnabled = true
            }
        }
    }

    companion object {
        /**
         * The bundle becomes the fragment arguments that onCreateGuarded2 hands to the view model
         * factory.
         */
        fun newInstance(bundle: Bundle?) = SymbolSearchFragment().apply { arguments = bundle }
    }
}
