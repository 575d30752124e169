/*
 * Binds the simplified watchlist screen's views to a subscription logic object and keeps them in
 * step with its state. Construction wires the list adapter, the long-press popup, the viewport
 * updater and the header sort clicks, then collects the logic's state flow and renders each state.
 * Rendering turns one-shot events in the state (undo snackbar, add-contract click, scroll
 * requests) into UI actions and tells the logic to clear them. It then updates the list, header,
 * sort arrows, actions toolbar and empty view. View hierarchy state is saved to and restored from
 * a bundle entry keyed by the logic's unique id.
 */
package atws.activity.quotes.simplified

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.LastItemSpacingDecoration
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.logging.Logger
import app.events2.LongPressPopupController
import app.quotes2.QuotePopup
import resources.AppResources
import viewholders.ViewHolderCallbacks
import viewport.ViewPortUpdater

/**
 * View holder for the simplified watchlist screen.
 */
internal class SimplifiedWatchlistViewHolder(
    private val activity: Activity,
    private val itemView: View,
    lifecycleOwner: LifecycleOwner,
    logger: Logger,
    simplifiedWatchlistSubscriptionLogic: SimplifiedWatchlistSubscriptionLogic,
    savedInstanceState: Bundle?,
    private val actionsToolbarListener: QuotePopup.Listener,
    layoutInflater: LayoutInflater,
    showToolbarsFab: Boolean
) : ViewHolderCallbacks {
    private val logic = simplifiedWatchlistSubscriptionLogic
    private val recyclerView = itemView.requireViewById<RecyclerView>(R.id.rvList)
    private val headerMetric = itemView.requireViewById<TextView>(R.id.tvHeaderMetric)
    private val headerContainer = itemView.requireViewById<ViewGroup>(R.id.headerContainer)
    private val headerInstrumentContainer = itemView.requireViewById<ViewGroup>(R.id.headerInstrumentContainer)
    private val sparklineChartGuideline: Guideline = itemView.requireViewById(R.id.guideLineSparklineChartBegin)
    private val sparkChartHeader = itemView.requireViewById<TextView>(R.id.tvHeaderSparkChart)
    private val headerMetricContainer = itemView.requireViewById<ViewGroup>(R.id.headerMetricContainer)
    private val sortArrowInstrument = itemView.requireViewById<ImageView>(R.id.ivSortArrowInstrument)
    private val sortArrowMetric = itemView.requireViewById<ImageView>(R.id.ivSortArrowMetric)
    private val appBarLayout = itemView.requireViewById<AppBarLayout>(R.id.appBarLayout)
    private val emptyState = itemView.requireViewById<View>(R.id.emptyState)
    private val adapter: SimplifiedWatchlistAdapter
    private var snackbar: Snackbar? = null
    private val actionsToolbar: QuotePopup

    init {
        // The adapter starts with the metric column from the logic's current state, before any
        // state has been rendered; render later updates it through setMetricType.
        val columnType = logic.state.metricType
        // The same controller instance is attached to the list and handed to the adapter, so long
        // presses on rows open popups built from the logic's popup item provider.
        val popupTouchInterceptor = LongPressPopupController(logic.popupItemsProvider).apply {
            attachTo(recyclerView)
        }
        val screenType = logic.screenType

        adapter = SimplifiedWatchlistAdapter(recyclerView, logic, logic, columnType, popupTouchInterceptor, screenType)
        actionsToolbar = QuotePopup(
            itemView.requireViewById(R.id.watchlistActionsToolbarViewHolder),
            layoutInflater,
            actionsToolbarListener
        )
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        recyclerView.setHasFixedSize(true)
        if (showToolbarsFab) {
            // Keep the last row clear of the floating action button
            val bottomSpacing = AppResources.getDimensionPixelSize(R.dimen.design_fab_size_normal) +
                    AppResources.getDimensionPixelSize(R.dimen.fab_margin_bottom) * 2
            recyclerView.addItemDecoration(LastItemSpacingDecoration(bottomSpacing))
        }
        ViewPortUpdater.create({ logic }, recyclerView, adapter, logger)
        // Collection runs only while the owner is at least STARTED and starts again each time it
        // returns there, so the latest state is rendered again after the screen comes back.
        // collectLatest drops a pending state when a newer one arrives.
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                logic.stateFlow.collectLatest { render(it) }
            }
        }
        // Reads the same logic.uniqueId key that saveState writes, so each watchlist gets back its
        // own view state. A null bundle or a missing entry leaves the views as created.
        savedInstanceState?.let {
            val viewState = savedInstanceState.getSparseParcelableArray<Parcelable>(logic.uniqueId)
            viewState?.let { itemView.restoreHierarchyState(it) }
        }
        // The flag passed to the logic is false for the instrument column and true for the metric
        // column, matching isSortingArrowForMetricColumn in render.
        headerInstrumentContainer.setOnClickListener { logic.onSortHeaderClicked(false) }
        headerMetricContainer.setOnClickListener { logic.onSortHeaderClicked(true) }
        // The guideline and the header text share one visibility, so the spark chart column header
        // only appears for screen types that ask for it.
        val showSparkChartHeader = logic.screenType.showHeaderForSparklineChart()
        sparklineChartGuideline.visibility = if (showSparkChartHeader) View.VISIBLE else View.GONE
        sparkChartHeader.visibility = if (showSparkChartHeader) View.VISIBLE else View.GONE
    }

    override fun release() {
        adapter.resetSwipeDragHelper()
    }

    /**
     * Saved under logic.uniqueId so that init can find this hierarchy again.
     */
    override fun saveState(outState: Bundle) {
        // saveHierarchyState fills the sparse array with the state of each view that has an id
        // under itemView.
        val viewState = SparseArray<Parcelable>().also {
            itemView.saveHierarchyState(it)
        }
        outState.putSparseParcelableArray(logic.uniqueId, viewState)
    }

    override fun scrollToTop(smooth: Boolean) {
        // Stopping first keeps a running fling from carrying the list away from position 0. The
        // app bar is expanded without animation so the header shows at once.
        recyclerView.stopScroll()
        if (smooth) {
            recyclerView.smoothScrollToPosition(0)
        } else {
            recyclerView.scrollToPosition(0)
        }
        appBarLayout.setExpanded(true, false)
    }

    private fun render(state: SimplifiedWatchlistViewState) {
        // An earlier undo snackbar is dismissed before a new one is made, so only the most recent
        // removal can be undone. The undo action asks the logic to restore the removed item.
        state.showUndoSwipeToDeleteSnackbarEvent?.let {
            logic.clearHeaderState()
            snackbar?.dismiss()
            val message = AppResources.getString(R.string.ITEM_HAS_BEEN_REMOVED, it.contractName)
            snackbar = Snackbar.make(activity.requireViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG)
                .setAction(R.string.UNDO) { logic.restoreRemovedItem() }
                .also { bar -> bar.show() }
        }
        // The add-contract row forwards to the toolbar listener's add action, then the logic
        // clears its selected tab.
        state.addContractRowClickedEvent?.let {
            actionsToolbarListener.onAddClick()
            logic.clearSelectedTab()
        }
        val showEmptyListMessage = state.isEmpty
        // Scroll events are handled in the commit callback so their positions refer to the list
        // just submitted, not the one shown before.
        adapter.submitList(state.list) {
            state.scrollToTopEvent?.let {
                logic.clearErrorText()
                scrollToTop(false)
            }
            state.scrollToPositionEvent?.let {
                logic.clearFocusedItem()
                smoothScrollTo(it.index)
            }
        }
        headerMetric.text = state.metricType.headerName
        adapter.setMetricType(state.metricType)
        headerContainer.visibility = if (showEmptyListMessage) View.GONE else View.VISIBLE
        // The toolbar is shown only when the screen type allows it and the logic's current state
        // is not empty. Its buttons are updated only while it is shown.
        val showActionsToolbar = shouldShowActionsToolbar()
        if (showActionsToolbar) {
            actionsToolbar.setState(state.isAddContractButtonVisible, state.isEditButtonAllowed, false)
        }
        actionsToolbar.setVisible(showActionsToolbar)

        recyclerView.visibility = if (showEmptyListMessage) View.GONE else View.VISIBLE
        // Both arrows share one rotation. For example, needsSortingArrow true with ascending true
        // gives 180 degrees, and any other combination gives 0. At most one arrow is visible,
        // chosen by isSortingArrowForMetricColumn, and neither is visible when needsSortingArrow
        // is false.
        val degrees = if (state.needsSortingArrow && state.showAscendingSortingArrow) 180f else 0f
        sortArrowInstrument.apply {
            val show = state.needsSortingArrow && !state.isSortingArrowForMetricColumn
            visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                rotation = degrees
            }
        }
        sortArrowMetric.apply {
            val show = state.needsSortingArrow && state.isSortingArrowForMetricColumn
            visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                rotation = degrees
            }
        }
        // The empty view is the exact inverse of the header and list visibility, all driven by
        // state.isEmpty.
        emptyState.visibility = if (showEmptyListMessage) View.VISIBLE else View.GONE
    }

    private fun smoothScrollTo(index: Int) {
        // The current scroll is stopped so the smooth scroll starts from where the list is now.
        recyclerView.stopScroll()
        recyclerView.smoothScrollToPosition(index)
    }

    private fun shouldShowActionsToolbar(): Boolean {
        return logic.screenType.showActionsToolbar() &&
                !logic.state.isEmpty
    }
}

/** The header text of the metric column. */
private val MetricType.headerName: String
    get() = resources.StringResources.getString(
        when (this) {
            // The when expression is used as a value, so it has to cover every MetricType to
            // compile.
            MetricType.PRICE -> R.string.PRICE
            MetricType.CHANGE -> R.string.CHANGE_PRICE_FULL
            MetricType.CHANGE_PERCENT -> R.string.CHANGE_PERCENT
            MetricType.MARKET_CAP -> R.string.MARKET_CAP
        }
    )
