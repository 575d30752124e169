/*
 * Drives a screener result table on a fragment's view by finding the views into a ScreenerBinding,
 * building a RecyclerTableLogic with a body adapter and a header row adapter, and keeping them in
 * step with flows on a ScreenerListViewModel. bindView must run first, because it sets the
 * lateinit wrapper and the binding that every later call reads. attachLogic swaps the wrapper and
 * relaunches the collectors. While the view lifecycle is at least STARTED, the collectors set view
 * visibility and text, open a contract when a detail state appears and scroll to the top when a
 * footer state appears.
 */
package atws.activity.screenersv2.list

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.contracts.ContractOpener
import app.grid.ColumnShadowDecoration
import app.grid.ColumnWidthData
import app.grid.RecyclerTableLogic
import app.logging.Logger
import app.quote.QuotePersistentItem.Builder as QuotePersistentItemBuilder
import atws.app.R
import atws.shared.ui.RequestStateViewHolder
import atws.shared.ui.RequestStateViewHolderBindParams
import atws.shared.ui.SelectionAdapter
import atws.shared.ui.recyclertable.TableContainerLayoutManager
import atws.shared.ui.recyclertable.TableRowLayoutManager
import atws.shared.ui.recyclertable.celladapter.TableCellAdapter
import atws.shared.util.BaseUIUtil
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import utils.RequestState
import utils.removeAllItemDecorations
import viewport.ViewPortUpdater

/**
 * Acts as the view model's notifier through SelectionAdapter, so selection and data changes in the
 * wrapper reach the table adapter.
 */
class ScreenerListFragmentLogic (
    private val fragment: Fragment,
    private val logger: Logger,
) : SelectionAdapter {

    /**
     * Read by adapters and collectors through lambdas rather than captured once, so a wrapper
     * swapped in by attachLogic is used without rebuilding them.
     */
    private lateinit var logicWrapper: ScreenerListViewModel
    /**
     * Null before bindView and after detachLogic; requireBinding throws in those windows.
     */
    private var binding: ScreenerBinding? = null
    private var listLogic: RecyclerTableLogic? = null
    private var tableAdapter: ScreenerListAdapter? = null
    private var rowAdapter: TableCellAdapter? = null
    /**
     * Created in bindList; attachLogic asks it to recompute the visible range for the new wrapper.
     */
    private var stickyHelper: ViewPortUpdater? = null
    /**
     * Holds the collector jobs of the current wrapper so restartCollectors can cancel them before
     * launching replacements; without this, collectors of an old wrapper would keep writing to the
     * views.
     */
    private val pendingJobs = mutableListOf<Job>()

    /**
     * Must be called once the fragment's view exists, because restartCollectors uses
     * viewLifecycleOwner, which throws before that.
     */
    fun bindView(
        subscriptionLogicWrapper: ScreenerListViewModel,
        view: View,
        headerViewId: Int? = null
    ) {
        logicWrapper = subscriptionLogicWrapper
        logicWrapper.setNotifier(this)

        val viewHolder = view.requireViewById<View>(R.id.screenerListViewHolder)
        val headerContainer = viewHolder.requireViewById<LinearLayout>(R.id.collapsingContentContainer)
        // An optional caller layout is inflated first, so it sits above the shared collapsing
        // content in the header container.
        if (headerViewId != null) {
            fragment.layoutInflater.inflate(headerViewId, headerContainer, true)
        }
        fragment.layoutInflater.inflate(R.layout.screener_list_collapsing_content, headerContainer, true)

        binding = ScreenerBinding(
            root = viewHolder,
            resultCount = viewHolder.requireViewById(R.id.tvResultCount),
            timeStamp = viewHolder.requireViewById(R.id.tvGeneratedTimeStamp),
            header = viewHolder.requireViewById(R.id.rvHeader),
            refreshLayout = viewHolder.requireViewById(R.id.swipeRefreshLayout),
            list = viewHolder.requireViewById(R.id.rvList),
            requestState = RequestStateViewHolder(viewHolder.requireViewById(R.id.requestStateViewHolder)),
            progressBar = viewHolder.requireViewById(R.id.progressBar),
            appBar = viewHolder.requireViewById(R.id.appBarLayout),
        )

        val refreshLayout = requireBinding().refreshLayout
        // A pull-to-refresh calls stop on the wrapper and hides the spinner at once; the progress
        // bar driven by requestState shows loading instead.
        refreshLayout.setOnRefreshListener {
            logicWrapper.stop()
            refreshLayout.isRefreshing = false
        }

        // If column data already exists, the table is built now; otherwise the title collector
        // builds it when the first non-null value arrives.
        logicWrapper.title.value?.let(::bindList)
        restartCollectors()
    }


    fun attachLogic(wrapper: ScreenerListViewModel) {
        // Detaches the previous wrapper first so it no longer notifies this logic after the swap.
        logicWrapper.clearNotifier()
        logicWrapper = wrapper
        wrapper.setNotifier(this)
        // Lets the viewport helper report the currently visible rows to the new wrapper, since the
        // helper reads the wrapper through a lambda.
        stickyHelper?.onScrollSettled()
        restartCollectors()
        tableAdapter?.notifyDataSetChanged()
    }

    /**
     * Leaves the launched collectors running; they stop with the view lifecycle, and any that run
     * before then throw in requireBinding.
     */
    fun detachLogic() {
        logicWrapper.clearNotifier()
        binding = null
    }

    /**
     * Writes the table state into the fragment arguments, and bindList reads it back through
     * savedInstanceState when it rebuilds the table.
     */
    fun pushArguments() {
        listLogic?.saveState(fragment.arguments)
    }

    // Cancels the previous collectors and relaunches them on the view lifecycle for the current logic wrapper.
    fun restartCollectors() {
        pendingJobs.forEach { it.cancel() }
        pendingJobs.clear()
        val owner = fragment.viewLifecycleOwner
        pendingJobs += listOf(
            owner.lifecycleScope.launch {
                // repeatOnLifecycle cancels the block when the view drops below STARTED and reruns
                // it on the next start, so views are only touched while visible.
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    logicWrapper.requestState.collectLatest { state ->
                        requireBinding().progressBar.visibility = if (state == RequestState.Ongoing) View.VISIBLE else View.GONE
                        updateList()
                        updateResultCount()
                        updateTimeStamp()
                        updateHeader()
                        updateRequestState()
                    }
                }
            },
            owner.lifecycleScope.launch {
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    logicWrapper.rows.collectLatest {
                        // Refreshes the header cells over the range from 0 to the column count; if
                        // no table or column data exists yet, the emission is skipped through the
                        // early return.
                        rowAdapter?.notifyItemRangeChanged(0, listLogic?.columnWidthData?.columnWidthList?.size ?: return@collectLatest)
                    }
                }
            },
            owner.lifecycleScope.launch {
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    logicWrapper.title.collectLatest { columnWidthData ->
                        if (columnWidthData != null && listLogic?.columnWidthData != columnWidthData) {
                            bindList(columnWidthData)
                        }
                    }
                }
            },
            owner.lifecycleScope.launch {
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Passes each page index to the table logic, which updateScale uses to rescale
                    // the columns.
                    logicWrapper.pageIndex.collectLatest { pageIndex -> listLogic?.updateScale(pageIndex) }
                }
            },
            owner.lifecycleScope.launch {
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    logicWrapper.sortColumn.collectLatest { requireBinding().resultCount.text = logicWrapper.sortColumn.value }
                }
            },
            owner.lifecycleScope.launch {
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    logicWrapper.totalCount.collectLatest { requireBinding().timeStamp.text = logicWrapper.totalCount.value }
                }
            },
            owner.lifecycleScope.launch {
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Items arriving or clearing changes which of the empty-state and data views
                    // show, so the same view updates run as for a request state change.
                    logicWrapper.hasItems.collectLatest {
                        updateList()
                        updateResultCount()
                        updateTimeStamp()
                        updateHeader()
                        updateRequestState()
                    }
                }
            },
            owner.lifecycleScope.launch {
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    logicWrapper.footerState.collectLatest {
                        // Treated as a one-shot event: after resetting the offset, scrolling to
                        // row 0 and expanding the app bar without animation, the state is cleared
                        // so it does not fire again.
                        if (it != null) {
                            listLogic?.resetOffset()
                            requireBinding().list.scrollToPosition(0)
                            requireBinding().appBar.setExpanded(true, false)
                            logicWrapper.clearFooterState()
                        }
                    }

                }
            },
            owner.lifecycleScope.launch {
                owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    logicWrapper.detailState.collectLatest {
                        if (it != null) {
                            // Opens the selected record as a quote with this screen as originator,
                            // then clears the detail state so the same selection does not reopen
                            // on a later collection.
                            ContractOpener().openRecordWith(
                                it.mdRequestHourglassState,
                                fragment.requireActivity(),
                                QuotePersistentItemBuilder(it.record.contractId())
                                    .setSecType(it.record.secType())
                                    .setOriginator("Screener"),
                                null,
                                false,
                                false
                            )
                            logicWrapper.clearDetailState()
                        }
                    }

                }
            },
        )
    }




    /**
     * Hides or shows the whole screener view holder.
     */
    fun setLoadingVisible(visible: Boolean) {
        requireBinding().root.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The Boolean flow value is nullable, so a null hasItems makes both this and isLoadedWithData
     * false; for example, Finished with null items shows neither state.
     */
    private fun isEmptyLoaded(): Boolean =
        logicWrapper.requestState.value == RequestState.Finished && logicWrapper.hasItems.value == false

    private fun isLoadedWithData(): Boolean =
        logicWrapper.requestState.value == RequestState.Finished && logicWrapper.hasItems.value == true

    private fun updateTimeStamp() {
        requireBinding().timeStamp.visibility = if (isEmptyLoaded()) View.VISIBLE else View.GONE
    }

    private fun updateHeader() {
        requireBinding().header.visibility = if (isEmptyLoaded()) View.VISIBLE else View.GONE
    }

    /**
     * The checks run in order: Failed binds a retry action that calls stop on the wrapper,
     * Finished with items binds the default content, and any other state hides the holder.
     */
    private fun updateRequestState() {
        val stateBinding = requireBinding().requestState
        when {
            logicWrapper.requestState.value == RequestState.Failed -> {
                stateBinding.setVisible(true)
                stateBinding.bind(RequestStateViewHolderBindParams.createWithAction(fragment.requireContext()) {
                    logicWrapper.stop()
                })
            }
            isLoadedWithData() -> {
                stateBinding.setVisible(true)
                stateBinding.bind(RequestStateViewHolderBindParams.createDefault(fragment.requireContext()))
            }
            else -> stateBinding.setVisible(false)
        }
    }

    private fun updateResultCount() {
        requireBinding().resultCount.visibility = if (isEmptyLoaded()) View.VISIBLE else View.GONE
    }

    /**
     * Like the other update methods, this shows its view only when the request finished with no
     * items, per isEmptyLoaded.
     */
    private fun updateList() {
        requireBinding().refreshLayout.visibility = if (isEmptyLoaded()) View.VISIBLE else View.GONE
    }

    /**
     * Redraws only the selected row instead of the whole list.
     */
    override fun onPositionSelected(position: Int) {
        tableAdapter?.notifyItemChanged(position)
    }

    override fun notifyDataSetChanged() {
        tableAdapter?.notifyDataSetChanged()
    }

    /**
     * Throws rather than returning null, so a view update that runs without a binding fails
     * instead of being silently skipped.
     */
    private fun requireBinding(): ScreenerBinding =
        binding ?: throw IllegalStateException("Binding is not initialized in ScreenerListFragmentLogic")

    /**
     * Builds a new table for each change of column data, replacing the logic, adapters, layout
     * managers and viewport helper; available width is the full screen width.
     */
    private fun bindList(columnWidthData: ColumnWidthData) {
        val list = requireBinding().list
        val header = requireBinding().header
        val logic = RecyclerTableLogic(
            listView = list,
            headerView = header,
            availableWidth = BaseUIUtil.getScreenWidth(fragment.requireActivity()),
            columnWidthData = columnWidthData,
            savedInstanceState = fragment.arguments,
        )
        listLogic = logic

        // Items are fetched through a lambda on every bind, so the adapter always reads the
        // current wrapper's list.
        val adapter = ScreenerListAdapter(
            recyclerTableFragmentLogic = logic,
            listenerProvider = { logicWrapper },
            listProvider = { logicWrapper.items },
            context = fragment.requireContext(),
        )
        tableAdapter = adapter
        // The helper is given the body adapter and list, and is later used by attachLogic when the
        // wrapper changes.
        stickyHelper = ViewPortUpdater.create(
            { logicWrapper },
            requireBinding().list,
            adapter,
            logger
        )

        with(requireBinding().list) {
            // With no item animator and a fixed size, content updates only rebind rows and never
            // change the list's size.
            itemAnimator = null
            setHasFixedSize(true)
            this.adapter = tableAdapter
            layoutManager = TableContainerLayoutManager(logic, fragment.requireContext())
        }

        // The header row is its own adapter over the wrapper's current row value, with one cell
        // per column, matching the range that the rows collector refreshes.
        rowAdapter = TableCellAdapter(
            listenerProvider = { logicWrapper },
            rwRow = requireBinding().header,
            fixedHeight = true,
            listProvider = { logicWrapper.rows.value },
        ).also { headerAdapter ->
            with(requireBinding().header) {
                itemAnimator = null
                setHasFixedSize(true)
                layoutManager = TableRowLayoutManager(logic)
                this.adapter = headerAdapter
                // Clears decorations from any earlier bindList before adding a new shadow
                // decoration, so rebuilding the table does not stack shadows.
                removeAllItemDecorations()
                addItemDecoration(ColumnShadowDecoration(logic, context))
            }
        }
        // Applies the current page index at once, since the page index collector only acts on
        // later emissions when the table already exists.
        logic.updateScale(logicWrapper.pageIndex.value)
    }

    /**
     * Holds the views found in bindView so the update methods do not look them up again.
     */
    class ScreenerBinding(
        val root: View,
        val resultCount: TextView,
        val timeStamp: TextView,
        val header: RecyclerView,
        val refreshLayout: SwipeRefreshLayout,
        val list: RecyclerView,
        val requestState: RequestStateViewHolder,
        val progressBar: ProgressBar,
        val appBar: AppBarLayout,
    )

}
