/*
 * Shows a contract's dividend adjustments as a table with a fixed column. The subscription is
 * built from the "atws.activity.conidExchange" argument. Updates reach the screen through two
 * methods: showProgress hides the list behind a spinner, and showDividends shows the list again
 * and replaces every row. Both use views bound in onViewReady, so they must not be called before
 * the view exists.
 */
package atws.impact.dividends

import resources.StringResources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.dividends.DividendItem
import app.dividends.DividendsSubscription
import atws.activity.base.BaseFragment
import atws.activity.base.BaseFragmentHost
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter
import atws.shared.ui.table.DividerItemDecoration2
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.ui.table.LayoutManager
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView
import atws.shared.ui.table.ViewHost
import dividends.ContractAdjustment

class DividendsFragment : BaseFragment<DividendsSubscription>() {

    companion object {
        val factory = Factory()

        class Factory {
            // The caller's extras are copied into a new Bundle, so later changes to the caller's
            // Bundle do not reach the fragment. The extras must include
            // "atws.activity.conidExchange", or createSubscription fails.
            fun newInstance(conidExchange: Bundle): DividendsFragment {
                val fragment = DividendsFragment()
                val bundle = Bundle()
                bundle.putAll(conidExchange)
                fragment.arguments = bundle
                return fragment
            }
        }

        /**
         * The table adapter uses the "IMPACT_DIVIDENDS" column layout. Rows inflate
         * impact_dividend_row, and the scrollable cells sit under row_scrollable.
         */
        class DividendsAdapter(fragment: BaseFragmentHost) :
            BaseFixedColumnTableRowAdapter(ViewHost.FragmentViewHost(fragment), R.layout.impact_dividend_row, R.layout.predefined_quote_row_fake, R.layout.impact_table_header_row,
                LayoutManager.getInstance().getOrCreateLayout("IMPACT_DIVIDENDS", "IMPACT_DIVIDENDS")) {

            override fun getColumnsViewId() = R.id.row_scrollable

            /**
             * Clears the rows before adding, so repeated updates replace the data instead of
             * piling it up. Each ContractAdjustment becomes one DividendItem, and an empty list
             * gives an empty table.
             */
            fun setDividends(dividends: List<ContractAdjustment>) {
                allRows.clear()
                allRows.addAll(dividends.map { DividendItem(it) })
                onFooterUpdate()
            }
        }
    }

    /**
     * These are assigned in onViewReady. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_dividendList: RecyclerView
    lateinit var m_adapter: DividendsAdapter
    lateinit var m_progressBar: ProgressBar

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // The subscription is requested at creation, before any view exists.
        requireSubscription()
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dividends_fragment, container, false)
    }

    override fun onViewReady(rootView: View, savedInstanceState: Bundle?) {
        super.onViewReady(rootView, savedInstanceState)
        m_progressBar = rootView.findViewById(R.id.progressBar)
        m_adapter = DividendsAdapter(this)
        rootView.findViewById<OneWayScrollPaceableRecyclerView>(R.id.dividend_list).apply {
            layoutManager = FixedColumnTableLayoutManager(
                requireContext(),
                StringResources.getDimension(R.dimen.max_scroll), 0, true
            )
            addItemDecoration(DividerItemDecoration2(context))
            // With no item animator, replacing all rows in setDividends redraws without change
            // animations.
            itemAnimator = null
            setVerticalScrollAllowed(false)
            adapter = m_adapter
            m_dividendList = this
        }
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): DividendsSubscription {
        // The "!!" makes a missing conidExchange argument fail here with a NullPointerException.
        return DividendsSubscription(
            requireArguments().getString("atws.activity.conidExchange")!!,
            key
        )
    }

    /**
     * Requires onViewReady to have run. It makes the list visible, hides the spinner and loads the
     * new rows.
     */
    fun showDividends(dividends: List<ContractAdjustment>) {
        m_dividendList.visibility = View.VISIBLE
        m_progressBar.visibility = View.GONE
        m_adapter.setDividends(dividends)
    }

    fun showProgress() {
        m_dividendList.visibility = View.GONE
        m_progressBar.visibility = View.VISIBLE
    }

    override fun getSubscriptionName(): String = "DividendsFragment"
}
