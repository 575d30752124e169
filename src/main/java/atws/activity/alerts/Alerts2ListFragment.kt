/*
 * Shows the account's alerts as a list driven by an AlertsListSubscription, and lets the user
 * search, sort, filter, toggle, delete and bulk-edit them. createContentView binds every view and
 * sends each click, switch, swipe and text change to the subscription. onViewReady collects the
 * subscription's state flow while the view is started, and renderState applies each state to the
 * views. Bottom sheets and the delete dialog report back through child fragment result listeners.
 * The one-shot event fields in a state are acted on, then a matching clear call is made on the
 * subscription.
 */
package atws.activity.alerts

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.base3.LiveOrderRow
import app.logging.StringUtils
import app.nav.AppFacade
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.alerts.AlertData
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.OptionalTextBinder
import atws.shared.ui.SilentSwitchCompat
import atws.shared.ui.component.AccountChoicerPanel
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.textfield.TextInputLayout
import control.Control
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import resources.StringResources
import utils.dialog.TwsDialogFragment
import utils.dialog.TwsDialogFragmentParams

class Alerts2ListFragment : BaseFragment<AlertsListSubscription>() {

    companion object {
        /**
         * Used both as the dialog's tag in showDeleteConfirmation and as the result key listened
         * for in createContentView, so the dialog's answer reaches that listener.
         */
        const val DELETE_CONFIRMATION_TAG = "Alerts2ListFragment.DELETE_CONFIRMATION_TAG"
    }

    override fun getSubscriptionName(): String = "Alerts2ListFragment"

    /**
     * The extra args are ignored; only the key is passed on.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg args: Any?) = AlertsListSubscription(key)

    lateinit var listAdapter: AlertsAdapter
    lateinit var accountChooser: AccountChoicerPanel

    /**
     * All these views are assigned in createContentView; reading one earlier, for example from
     * renderState or the layout listener, throws UninitializedPropertyAccessException.
     */
    lateinit var progressBar: View
    lateinit var emptyState: View
    lateinit var emptyImage: ImageView
    lateinit var emptyText: TextView
    lateinit var noAlertsButton: TextView
    lateinit var btnContainer: View
    lateinit var collapsingToolbar: CollapsingToolbarLayout
    lateinit var tilFilter: TextInputLayout
    lateinit var etFilter: EditText
    lateinit var ivSearch: View
    lateinit var createAlertButton: View
    lateinit var sortFilterSearchContainer: View
    lateinit var sortPickerPill: View
    lateinit var tvSortPicker: TextView
    lateinit var filterPill: View
    lateinit var filtersCounter: OptionalTextBinder
    lateinit var selectAllContainer: View
    lateinit var btnSelectAll: CompoundButton
    lateinit var tvSelectAll: TextView
    lateinit var btnDelete: View
    lateinit var btnPause: View
    lateinit var btnActivate: View
    lateinit var rvContainer: SwipeRefreshLayout
    lateinit var rvAlerts: RecyclerView

    // A large gap between the root view and the content height means the soft keyboard is shown.
    private fun isKeyboardVisible(): Boolean {
        // Compares the window's root view height with this fragment's view height. For example,
        // 2000 px against 1200 px gives 800 px, which is over dpToPx(200) (400 px at density 2),
        // so the keyboard counts as shown. A null rootView gives false.
        val root = rootView
        return root != null && root.rootView.height - root.height > BaseUIUtil.dpToPx(200)
    }

    private fun hideKeyboard() {
        val fragmentActivity = activity
        // The null activity is only logged; hideKeyboard is still called with it.
        if (fragmentActivity == null) log.warn("FragmentActivity was null inside ${getSubscriptionName()}")
        BaseUIUtil.hideKeyboard(fragmentActivity)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Creates the subscription before any listener below can call getOrCreateSubscription.
        getOrCreateSubscription()
        val view = inflater.inflate(R.layout.alerts_v2, container, false)
        val accountChooser = AccountChoicerPanel.createGeneralAccountChooserAdapter(requireContext())
        accountChooser.addTo(view.requireViewById(R.id.account_selector_container))
        accountChooser.accountChoicerView?.selectAccountById(20L)
        this.accountChooser = accountChooser

        // A missing sort extra passes null to AlertsSortType.fromKey unchanged.
        childFragmentManager.setFragmentResultListener("AlertsSortBottomSheet.RESULT_ID", this) { _, bundle ->
            getOrCreateSubscription().setSortType(AlertsSortType.fromKey(bundle.getString("AlertsSortBottomSheet.SORT_TYPE_EXTRA")))
        }
        // A missing filters array becomes a null list that is passed to AlertsFilterType.fromKeys.
        childFragmentManager.setFragmentResultListener("AlertsFilterBottomSheet.RESULT_ID", this) { _, bundle ->
            getOrCreateSubscription().setFilters(AlertsFilterType.fromKeys(bundle.getStringArray("AlertsFilterBottomSheet.FILTERS_EXTRA")?.toList()))
        }
        // Only result code 1 runs the bulk delete; any other code, such as a cancel, does nothing.
        childFragmentManager.setFragmentResultListener(DELETE_CONFIRMATION_TAG, this) { _, bundle ->
            if (bundle.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) getOrCreateSubscription().submitBulkDelete()
        }

        progressBar = view.requireViewById(R.id.progressBar)

        emptyState = view.requireViewById(R.id.emptyState)
        createAlertButton = view.requireViewById<View>(R.id.btnCreateAlert).apply {
            setOnClickListener { getOrCreateSubscription().showNoAlerts() }
        }
        noAlertsButton = view.requireViewById<TextView>(R.id.btnNoAlerts).apply {
            setOnClickListener { getOrCreateSubscription().resetOrReloadFilters() }
        }
        emptyImage = view.requireViewById(R.id.emptyImage)
        emptyText = view.requireViewById(R.id.emptyText)
        btnContainer = view.requireViewById(R.id.btnContainer)

        collapsingToolbar = view.requireViewById(R.id.collapsingToolbar)
        // In landscape the toolbar scrolls away with the list and comes back on any downward
        // scroll.
        if (!BaseUIUtil.isPortrait(requireContext())) {
            (collapsingToolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags =
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
        }

        etFilter = view.requireViewById<EditText>(R.id.etFilter).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Every edit pushes the whole field text to the subscription; renderState only
                    // writes the field back when the texts differ, which stops a feedback loop.
                    getOrCreateSubscription().setSearchText(etFilter.text.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        tilFilter = view.requireViewById<TextInputLayout>(R.id.tilFilter).apply {
            // The end icon hides the keyboard and clears focus before leaving search mode.
            setEndIconOnClickListener {
                clearSearchFocus()
                getOrCreateSubscription().setSearchActive(false)
            }
        }
        ivSearch = view.requireViewById<View>(R.id.ivSearch).apply {
            setOnClickListener { getOrCreateSubscription().setSearchActive(true) }
        }

        sortFilterSearchContainer = view.requireViewById(R.id.sortFilterSearchContainer)

        sortPickerPill = view.requireViewById<View>(R.id.sortPickerPill).apply {
            setOnClickListener {
                clearSearchFocus()
                // The current sort key is passed to the sheet; its choice comes back through the
                // sort result listener.
                AlertsSortBottomSheet.show(childFragmentManager, getOrCreateSubscription().stateValue.sortType.key)
            }
        }
        tvSortPicker = view.requireViewById(R.id.tvSortPicker)
        filterPill = view.requireViewById<View>(R.id.filterPill).apply {
            setOnClickListener {
                clearSearchFocus()
                // The pill only clears focus and calls refreshFragment on the subscription.
                getOrCreateSubscription().refreshFragment()
            }
        }
        filtersCounter = OptionalTextBinder(view.requireViewById(R.id.filtersCounter))

        selectAllContainer = view.requireViewById<View>(R.id.selectAllContainer)
        btnSelectAll = view.requireViewById(R.id.btnSelectAll)
        tvSelectAll = view.requireViewById(R.id.tvSelectAll)
        // The toggle runs after a 300 ms delay. Changing isChecked fires the listener set in
        // renderState, which calls setAllSelected.
        view.requireViewById<View>(R.id.selectAllContainer).setOnClickListener {
            view.postDelayed({ btnSelectAll.isChecked = !btnSelectAll.isChecked }, 300L)
        }
        btnDelete = view.requireViewById<View>(R.id.btnDelete).apply {
            setOnClickListener { showDeleteConfirmation() }
        }
        btnPause = view.requireViewById<View>(R.id.btnPause).apply {
            setOnClickListener { getOrCreateSubscription().submitBulkActivation(false) }
        }
        btnActivate = view.requireViewById<View>(R.id.btnActivate).apply {
            setOnClickListener { getOrCreateSubscription().submitBulkActivation(true) }
        }
        rvContainer = view.requireViewById<SwipeRefreshLayout>(R.id.rvContainer).apply {
            setOnRefreshListener { getOrCreateSubscription().refresh() }
        }
        rvAlerts = view.requireViewById(R.id.rvAlerts)

        // If tryMarkInFlight returns true, the switch is silently set back to its previous state
        // and nothing is sent. Otherwise the new active state is sent with updateAlertActive.
        listAdapter = AlertsAdapter(this::openAlertEditor,
            onSwitch = { row, isActive, switch ->
                if (getOrCreateSubscription().tryMarkInFlight(row.conId)) {
                    if (switch is SilentSwitchCompat) switch.setCheckedSilently(!isActive)
                } else {
                    getOrCreateSubscription().updateAlertActive(row, isActive)
                }
            },
            onDelete = { row -> getOrCreateSubscription().deleteAlert(row) },
            onSelect = { row, isSelected -> getOrCreateSubscription().setAlertSelected(row.data, isSelected) },
            rvAlerts
        )

        rvAlerts.adapter = listAdapter

        // The edit tool lives in the host toolbar and may match several views; each opens bulk
        // edit. A null parentListener skips this.
        parentListener?.findViewInToolbar(R.id.editTool)?.forEach {
            it.setOnClickListener { getOrCreateSubscription().openBulkEdit() }
        }

        // Registered with viewLifecycleOwner, so the callback is removed when the view is
        // destroyed.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, backPressedCallback)

        return view
    }

    /**
     * In bulk edit, back only calls showMessage and the callback stays enabled. Otherwise it
     * disables itself and re-dispatches, so the same press goes to the next handler instead of
     * looping back here.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (getOrCreateSubscription().stateValue.isBulkEdit) {
                getOrCreateSubscription().showMessage()
            } else {
                isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }

    fun clearSearchFocus() {
        hideKeyboard()
        etFilter.clearFocus()
    }

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        // repeatOnLifecycle cancels collection on stop and restarts it on each start, so
        // renderState runs again with the state current at that time.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().stateFlow.collect { renderState(it) }
            }
        }
    }

    override fun onRefreshed() {
        super.onRefreshed()
        accountChooser.activate()
        // Removes the keyboard layout listener that onResumeGuarded adds.
        rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        accountChooser.deactivate()
        rootView?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    }

    // Hides the bottom buttons while the soft keyboard is shown.
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // The bottom buttons show only when alerts exist and the keyboard is hidden.
        btnContainer.visibility = if (getOrCreateSubscription().hasAlerts() && !isKeyboardVisible()) VISIBLE else GONE
    }

    fun openAlertEditor(row: LiveOrderRow) {
        // Rows without an order are ignored; the order key is converted to Long for the editor
        // intent.
        row.order?.let { order ->
            fragment.requireActivity()
                .let { AppFacade.getMainIntents().createAlertForOrder(it, order.key().toLong(), "alert_management") }
                .let { fragment.startActivity(it) }
        }
    }

    fun shareAlertNames(rows: List<LiveOrderRow>) {
        // One text per row in the same order; a null text becomes an empty string.
        val texts = rows.map { it.liveOrderText.orEmpty() }
        val shareIntent = AppFacade.getMainIntents()
            .createAlertsBatchIntent(fragment.requireActivity(), ArrayList(texts))
            .putExtra("atws.activity.alerts.AlertData", AlertData.Builder().setName("alert_management").build())
        startActivity(shareIntent)
    }

    fun renderState(state: AlertsListViewState) {
        // With zero rows, the toolbar is hidden and the empty state shows the placeholder image,
        // ALERTS_ADV and the add label. With rows, it shows the no-results image, the filter
        // message and CLEAR_FILTERS.
        val noFiltersApplied = state.alertRows.isEmpty()
        collapsingToolbar.visibility = if (noFiltersApplied) GONE else VISIBLE
        with(ThemeUtils) { emptyImage.setImageFromAttribute(if (noFiltersApplied) R.attr.alerts_screen_placeholder else R.attr.no_results) }
        emptyText.text = StringResources.getString(if (noFiltersApplied) R.string.ALERTS_ADV else R.string.ALERTS_NO_ALERTS_FOR_FILTERS)
        noAlertsButton.text = if (noFiltersApplied) StringResources.getString(R.string.ALERTS_ADD_AN_ALERT) else StringResources.getString(R.string.CLEAR_FILTERS)
        btnContainer.visibility = if (noFiltersApplied || isKeyboardVisible()) GONE else VISIBLE
        if (noFiltersApplied) hideKeyboard()

        val isBulkEdit = state.isBulkEdit
        // Each non-null event below is acted on and then followed by a call on the subscription.
        state.alertCreateEvent?.let {
            getOrCreateSubscription().clearStatusFilter()
            shareAlertNames(state.alertRows)
        }
        val uiRows = state.uiRows
        accountChooser.accountChoicerView?.visibility = if (!isBulkEdit) VISIBLE else GONE
        // Until the alerts have loaded, only the progress bar shows, and the empty state and list
        // are both hidden.
        if (state.hasAlerts) {
            progressBar.visibility = GONE
            state.alertsUpdatedEvent?.let {
                refreshList(uiRows)
                rvContainer.isRefreshing = false
                getOrCreateSubscription().clearExtraFilter()
            }
            state.alertUpdatedEvent?.let {
                // Position -1 makes updateListItem return without touching the adapter.
                updateListItem(uiRows, it.index, false)
                getOrCreateSubscription().clearAccountFilter()
            }
            state.alertRemovedEvent?.let {
                updateListItem(uiRows, it.code, true)
                getOrCreateSubscription().clearTypeFilter()
            }
            state.bulkEditEvent?.let {
                clearSearchFocus()
                // Switches the adapter's selection mode, starts with no selection, sets the title,
                // and turns off swipe refresh while in bulk edit.
                listAdapter.setSelectionMode(isBulkEdit)
                getOrCreateSubscription().clearSelection()
                hostActivity?.setTitle(StringResources.getString(if (isBulkEdit) R.string.MANAGE_ALERTS else R.string.ALERTS))
                rvContainer.isEnabled = !isBulkEdit
            }
            updateEmptyState(uiRows)
        } else {
            progressBar.visibility = VISIBLE
            emptyState.visibility = GONE
            rvContainer.visibility = GONE
        }

        tvSortPicker.text = state.sortType.title()

        val isSearchMode = state.isInSearchMode
        if (!isSearchMode) hideKeyboard()
        ivSearch.visibility = if (!isSearchMode) VISIBLE else GONE
        tilFilter.visibility = if (isSearchMode && !isBulkEdit) VISIBLE else GONE

        // setText fires the TextWatcher, which calls setSearchText again and moves the cursor, so
        // it runs only when the text really differs.
        etFilter.takeIf { !StringUtils.isEqual(it.text.toString(), state.searchPattern) }
            ?.setText(state.searchPattern)

        filtersCounter.setTextOrHide(state.filters.size.toString())
        sortFilterSearchContainer.visibility = if (!isBulkEdit) VISIBLE else GONE
        selectAllContainer.visibility = if (isBulkEdit) VISIBLE else GONE
        createAlertButton.visibility = if (!isBulkEdit) VISIBLE else GONE
        btnDelete.visibility = if (isBulkEdit) VISIBLE else GONE
        btnPause.visibility = if (isBulkEdit) VISIBLE else GONE
        btnActivate.visibility = if (isBulkEdit) VISIBLE else GONE

        log.debug("isBulkEdit: $isBulkEdit, ui rows not empty: ${uiRows.isNotEmpty()}")
        parentListener?.let { listener ->
            val isEnabled = !isBulkEdit && uiRows.isNotEmpty()
            listener.findViewInToolbar(R.id.editTool).forEach { it.visibility = if (isEnabled) VISIBLE else GONE }
            listener.findViewInToolbar("privacy").forEach {
                it.visibility = if (!isBulkEdit && ConfigStorage.instance.privacyModeEnabled() && Control.getInstance().privacyModeSupported()) VISIBLE else GONE
            }
        }

        state.bulkEditSelectEvent?.let {
            val allChecked = uiRows.all { row -> row.isSelected }
            // The listener is detached while isChecked is set, so this programmatic change does
            // not call setAllSelected, then it is attached again.
            btnSelectAll.setOnCheckedChangeListener(null)
            // With three rows all selected, the box is checked and shows DESELECT_ALL_2. With no
            // rows, all() is true, so the box is checked while every action button is disabled.
            btnSelectAll.isChecked = allChecked
            btnSelectAll.setOnCheckedChangeListener { _, isChecked -> getOrCreateSubscription().setAllSelected(isChecked) }
            tvSelectAll.text = if (allChecked) StringResources.getString(R.string.DESELECT_ALL_2) else StringResources.getString(R.string.SELECT_ALL)

            btnDelete.isEnabled = uiRows.any { row -> row.isSelected }
            // Pause needs at least one selected active alert, and Activate at least one selected
            // inactive alert.
            btnPause.isEnabled = uiRows.any { row -> row.isSelected && AlertsListSubscription.isAlertActive(row.data) }
            btnActivate.isEnabled = uiRows.any { row -> row.isSelected && AlertsListSubscription.isAlertInactive(row.data) }
            getOrCreateSubscription().clearDialog()
        }
    }

    fun updateEmptyState(uiRows: List<AlertRowWrapper>?) {
        // A null list is treated the same as an empty one.
        val noData = uiRows.isNullOrEmpty()
        emptyState.visibility = if (noData) VISIBLE else GONE
        rvContainer.visibility = if (noData) GONE else VISIBLE
    }

    fun updateListItem(uiRows: List<AlertRowWrapper>, index: Int, removed: Boolean) {
        // -1 means no position was given, so the adapter is left unchanged.
        if (index == -1) return
        // The new items are set before the notify call, so the adapter's count matches the change
        // it reports.
        listAdapter.setItems(uiRows)
        if (removed) {
            listAdapter.notifyItemRemoved(index)
        } else {
            listAdapter.notifyItemChanged(index)
        }
    }

    fun showDeleteConfirmation() {
        TwsDialogFragment.tryShow(
            childFragmentManager,
            TwsDialogFragmentParams(
                "233",
                false,
                dialogTitle = StringResources.getString(R.string.ARE_YOU_SURE),
                desc = StringResources.getPluralString(R.string.THIS_WILL_PERMANENTLY_DELETE_ALERTS, getOrCreateSubscription().stateValue.uiRows.count { it.isSelected }),
                okText = StringResources.getString(R.string.DELETE),
                alternativeOkColorAttr = R.attr.colorError,
            ),
            DELETE_CONFIRMATION_TAG
        )
    }

    fun refreshList(uiRows: List<AlertRowWrapper>) {
        listAdapter.setItems(uiRows)
        // Replaces the items and rebinds every row, unlike the single-position updates in
        // updateListItem.
        listAdapter.notifyDataSetChanged()
    }

    fun showRequestError(message: String) {
        Toast.makeText(context, "Alerts Request Failed: $message", Toast.LENGTH_SHORT).show()
    }

    fun showFilterSheet(selectedFilters: List<AlertsFilterType>) {
        // The chosen filters come back through the AlertsFilterBottomSheet.RESULT_ID listener set
        // in createContentView.
        AlertsFilterBottomSheet.show(childFragmentManager, selectedFilters)
    }
}
