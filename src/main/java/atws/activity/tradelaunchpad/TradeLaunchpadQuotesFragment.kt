/*
 * Shows the quotes of the selected watchlist in a recycler, or a placeholder view when there are
 * none, with a selector that opens the watchlist bottom sheet. createContentView binds the views
 * and builds the adapter around the same subscription that getOrCreateSubscription returns
 * everywhere else in this class. When the sheet posts its "WATCHLIST_SELECT" result, the
 * subscription reloads and the title is refreshed. Record updates arrive through onRecordUpdated
 * and are handed to postToUi before they reach the adapter. updateQuotes pulls the subscribed list
 * and switches between the recycler and the placeholder.
 */
package atws.activity.tradelaunchpad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.ScreenMetrics
import atws.shared.util.BaseUIUtil
import control.Record
import control.RecordListener

class TradeLaunchpadQuotesFragment : BaseFragment<TradeLaunchpadQuotesSubscription>(), RecordListener {

    private var watchlistSelector: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var placeholderView: View? = null
    private var adapter: TradeLaunchpadQuotesAdapter? = null

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {}

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tws_trade_launchpad_quotes_fragment, container, false)
        bindViews(view)
        return view
    }

    override fun onStopGuarded() {
        super.onStopGuarded()
        updateTitle()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        updateTitle()
        updateLayoutManager()
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) =
        TradeLaunchpadQuotesSubscription(key)

    fun bindViews(view: View) {
        watchlistSelector = view.findViewById(R.id.watchlist_selector)
        watchlistSelector?.setOnClickListener {
            showWatchlistSelector(it)
        }
        recyclerView = view.findViewById(R.id.recycler)
        recyclerView?.itemAnimator = null
        // The adapter receives the same subscription object that this fragment reloads and sizes.
        adapter = TradeLaunchpadQuotesAdapter(getOrCreateSubscription())
        recyclerView?.adapter = adapter
        placeholderView = view.findViewById(R.id.placeholder)
        // The bottom sheet is shown on childFragmentManager, so its parentFragmentManager is this
        // one and its result arrives here. The bundle is ignored: the subscription is simply
        // reloaded.
        childFragmentManager.setFragmentResultListener(
            "WATCHLIST_SELECT", this
        ) { _, _ ->
            onWatchlistSelected()
        }
    }

    private fun showWatchlistSelector(view: View) {
        TradeLaunchpadWatchlistSelectBottomSheet()
            .show(childFragmentManager, "TradeLaunchpadWatchlistSelectBottomSheet")
    }

    private fun onWatchlistSelected() {
        getOrCreateSubscription().reload()
        updateTitle()
    }

    /**
     * A layout manager is built only while the recycler has none, so later resumes keep the first
     * choice. In grid mode the item cap is three rows, for example 4 spans give 12 items; the
     * horizontal strip uses the setMaxItems default.
     */
    fun updateLayoutManager() {
        if (recyclerView != null && recyclerView?.layoutManager == null) {
            val displayAsGrid = BaseUIUtil.isTabletLayout() && !ScreenMetrics.isPortrait(activity)
            recyclerView?.let {
                val layoutManager: RecyclerView.LayoutManager = if (displayAsGrid) {
                    val spanCount = computeSpanCount()
                    getOrCreateSubscription().setMaxItems(spanCount * 3)
                    GridLayoutManager(activity, spanCount)
                } else {
                    getOrCreateSubscription().setMaxItems()
                    LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                }
                it.layoutManager = layoutManager
            }
        }
    }

    /**
     * Needs a created view and a bound recycler. Example: a width of 1000 minus 20+20 padding
     * gives 960, and items of 200 plus 2×10 margin give 220, so 960/220 = 4 by integer division.
     * An unmeasured or narrow view still yields 1.
     */
    fun computeSpanCount(): Int {
        val itemWidth = resources.getDimensionPixelSize(R.dimen.trade_launchpad_quotes_item_width)
        val itemMargin = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)
        val totalWidth = requireView().measuredWidth - (recyclerView!!.paddingStart + recyclerView!!.paddingEnd)
        return (totalWidth/ (itemWidth + itemMargin * 2)).coerceAtLeast(1)
    }

    /**
     * The recycler and the placeholder are toggled in opposite directions, so exactly one of them
     * is visible.
     */
    fun updateQuotes() {
        val list = getOrCreateSubscription().collectSubscribed()
        adapter?.setRecords(list)
        recyclerView?.let {
            it.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
        }
        placeholderView?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * A null page title hides the whole fragment view, not just the selector.
     */
    fun updateTitle() {
        val title = getOrCreateSubscription().selectedPageTitle
        watchlistSelector?.text = title
        view?.visibility = if (title != null) View.VISIBLE else View.GONE
    }

    companion object {

        /**
         * The adapter is null until bindViews has run, and then the update is dropped.
         */
        private fun updateRecord(fragment: TradeLaunchpadQuotesFragment, record: Record) {
            fragment.adapter?.onRecordUpdated(record)
        }
    }

    override fun getSubscriptionName() = "TradeLaunchpadQuotesFragment"

    /**
     * The record is not handled on the calling thread; it is passed through postToUi first.
     */
    override fun onRecordUpdated(record: Record) {
        postToUi {
            updateRecord(this, record)
        }
    }
}
