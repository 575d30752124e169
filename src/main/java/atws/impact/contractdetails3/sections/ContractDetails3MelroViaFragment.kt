/*
 * Shows a table of rows for the current contract's symbol and keeps its height, visibility and row
 * count in step with the record and with a view model shared with the parent fragment.
 * createContentView builds a MelroViaTableAdapter over the model held by MelroViaSubscription, so
 * the model outlives each view while the adapter is rebuilt with it. The subscription attaches
 * that model to the table on bind and registers its record binder on show; it clears the model on
 * hide. updateRecordView pushes the record's symbol into the model, sizes the list and publishes
 * the row count. Title visibility follows the shared titleMode and orderCountData.
 */
package atws.impact.contractdetails3.sections

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.base.BaseFragmentHost
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails2.RelatedPositionRow
import atws.activity.contractdetails2.MelroViaTable
import atws.activity.contractdetails2.MelroViaTableModel
import atws.activity.contractdetails4.ContractDetails4Host
import atws.activity.contractdetails4.FragmentRecordBinder
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.ui.table.LayoutManager
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView
import atws.shared.ui.table.ViewHost
import atws.shared.util.BaseUIUtil
import app.contracts.ContractOpener
import control.FixTagChangesSet
import control.Record
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import portfolio.PartitionFlags
import app.melrovia.MelroViaTableAdapter
import resources.StringResources
import app.logging.StringUtils

class ContractDetails3MelroViaFragment :
    BaseFragment<ContractDetails3MelroViaFragment.MelroViaSubscription>(), ContractDetails4Host {
    /**
     * Rebuilt with each content view and set to null in clearRootView, so the subscription reaches
     * it only while a view exists.
     */
    private var tableAdapter: MelroViaTable? = null
    private var detailsViewModel: ContractDetailsViewModel? = null
    private var viewModel: BottomSheetToHeaderViewModel? = null
    private var rootView: View? = null
    private var recyclerView: OneWayScrollPaceableRecyclerView? = null
    private var sectionTitleView:View? = null
    /**
     * -1 means no height has been computed yet, so the first updateHeight always measures, even
     * when there are zero rows.
     */
    private var lastItemCount = -1

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.contract_details_3_related_positions, container, false)
        // Must be set before getOrCreateSubscription, because createSubscription dereferences it
        // with !!.
        detailsViewModel = ContractDetailsViewModel(requireArguments())

        // Scoped to the parent fragment so that sibling sections share it; this fragment writes
        // relatedCountData and reads titleMode and orderCountData.
        viewModel = ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel::class.java)

        val subscription = getOrCreateSubscription() as MelroViaSubscription

        // On the first creation the subscription has no model yet, so the adapter gets null and
        // supplies its own model.
        tableAdapter = run {
            val host = ViewHost.FragmentViewHost(this)
            val model = subscription.relatedModel
            val generalGap = StringResources.getDimen(R.dimen.general_gap)
            val layout = LayoutManager.getMelroViaLayoutForCd3()
            MelroViaTableAdapter(host, null, model, R.layout.cd_4_related_positions_row, generalGap, layout)
        }
        // Storing the adapter's model back means a recreated view passes the same model into its
        // new adapter.
        subscription.relatedModel = tableAdapter!!.model

        val root = this.rootView!!
        recyclerView = root.findViewById<OneWayScrollPaceableRecyclerView>(R.id.related_positions_list)?.apply {
            layoutManager = createLayoutManager()
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            itemAnimator = null
            adapter = tableAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            setOnRowClickListener { position, _ ->
                subscription.onRowClicked(position)
            }
        }
        // Stays hidden until updateRecordView sees a non-empty symbol and a model.
        rootView!!.isGone = true
        sectionTitleView = rootView!!.findViewById(R.id.section_title)
        viewModel?.apply {
            titleMode.observe(this@ContractDetails3MelroViaFragment.viewLifecycleOwner) { updateVisibility() }
            orderCountData.observe(this@ContractDetails3MelroViaFragment.viewLifecycleOwner) { updateVisibility() }
        }
        return rootView!!
    }

    override fun clearRootView() {
        // Resetting lastItemCount forces the next view to measure its height again rather than
        // reuse a stale count.
        tableAdapter?.model?.scheduleClear(false)
        lastItemCount = -1
        recyclerView?.adapter = null
        tableAdapter = null
        super.clearRootView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A new layout manager replaces the old one after each configuration change.
        recyclerView?.layoutManager = createLayoutManager()
    }

    private fun createLayoutManager(): FixedColumnTableLayoutManager {
        return FixedColumnTableLayoutManager(requireContext(), 0, 0, true)
    }

    // The list does not scroll itself, so its height is set to the sum of all row heights.
    private fun updateHeight() {
        val list = recyclerView ?: return
        val adapter = tableAdapter ?: return
        val count = adapter.itemCount
        // The height is recomputed only when the row count changes: 3 rows followed by 3 rows
        // skips measuring, even if the row contents changed.
        if (count == lastItemCount) return
        lastItemCount = count

        val params = list.layoutParams
        // The list is reset to wrap content before the measured total is applied.
        params.height = RecyclerView.LayoutParams.WRAP_CONTENT

        // Each row gets a fresh, unbound holder for its view type, measured at most the list's
        // width and with no height limit; the sum is the list height, e.g. three 48px rows give
        // 144px.
        val total = (0 until count).sumOf { index ->
            val itemType = adapter.getItemViewType(index)
            val holder = adapter.onCreateViewHolder(list, itemType)

            holder.itemView.apply {
                measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.UNSPECIFIED)
            }.getMeasuredHeight()
        }

        params.height = total
        list.layoutParams = params
        list.requestLayout()
    }

    override fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        val model = tableAdapter?.model
        val symbol = record.symbol()
        rootView?.apply {
            val vm = viewModel ?: return@apply

            if (StringUtils.isNotEmpty(symbol) && model != null) {
                isVisible = true
                getSubscription()?.let { s ->
                    val changeSymbol = s.isAttached() && !StringUtils.isEqual(symbol, s.symbol)
                    s.symbol = symbol
                    model.updateSymbol(symbol, changeSymbol)
                }
                updateHeight()
                // The row count goes to the shared view model so that other parts can react to it;
                // the hidden branch publishes 0.
                vm.relatedCountData.value = model.size
            } else {
                isGone = true
                vm.relatedCountData.value = 0
            }
        }
    }

    override fun getSubscriptionName() = "ContractDetails3RelatedPositionsFragment"

    /**
     * detailsViewModel comes from createContentView, which must run first.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ) = MelroViaSubscription(key, detailsViewModel!!)

    private fun updateVisibility() {
        val vm = viewModel ?: return
        val countSummary = vm.orderCountData.value
        // The title shows outside MelroVia mode; in that mode it shows only when a count summary
        // exists with ordersCount > 0, so a summary with 0 orders hides it.
        val visible = !vm.isMelroViaMode() || countSummary != null && countSummary.ordersCount > 0
        BaseUIUtil.visibleOrGone(sectionTitleView, visible)
    }

    /**
     * Holds the model, binder and last symbol across fragment views; StateBoundSubscription drives
     * the bind, unbind, show and hide callbacks.
     */
    class MelroViaSubscription(
        key: BaseSubscription.SubscriptionKey,
        cdData: ContractDetailsViewModel
        ) : StateBoundSubscription(key, true) {
        /**
         * Cleared on hide so that the next update after showing again is treated as a symbol
         * change.
         */
        var symbol: String? = null
        var relatedModel: MelroViaTableModel? = null
        /**
         * Binds the contract record with only the tag580 market data field and default partition
         * flags.
         */
        val binder: FragmentRecordBinder = FragmentRecordBinder(
            cdData.record,
            marketDataFlags(),
            partitionFlags()
        )

        private fun partitionFlags(): PartitionFlags = PartitionFlags()

        /**
         * Casts the host's fragment to this class to reach its current adapter; the result is null
         * when there is no host or no view.
         */
        private fun findTable(host: BaseFragmentHost?): MelroViaTable? =
            host?.fragment4?.let { (it as ContractDetails3MelroViaFragment).tableAdapter }

        private fun marketDataFlags(): FlagSet = FlagSet(MarketDataField.tag580)

        override fun onFragmentUnbind(fragment: BaseFragmentHost) {
            // Scrolling is ended and the binder detached before the base unbind runs.
            findTable(fragment)?.onScrollEnd()
            binder.clearFragment()
            super.onFragmentUnbind(fragment)
        }

        override fun onFragmentBind(fragment: BaseFragmentHost) {
            // The model's listener is pointed at the new table, or at null if none exists, and the
            // model is reactivated; onDataReset runs even when there is no model.
            findTable(fragment).also { table ->
                relatedModel?.let { model ->
                    model.setListener(table)
                    model.setActive(true)
                }
                table?.onDataReset()
            }
            binder.setFragment(fragment as ContractDetails4Host)
            super.onFragmentBind(fragment)
        }

        override fun onShowState() {
            // When shown, the binder is registered and the model is reloaded for the record's
            // symbol with the change flag forced on.
            binder.register()
            val symbol = binder.record2.symbol()
            if (StringUtils.isNotEmpty(symbol) && relatedModel != null) {
                relatedModel!!.updateSymbol(symbol, true)
                relatedModel!!.onShow()
            }
        }

        override fun onHideState() {
            binder.unregister()
            symbol = null
            // Clearing is scheduled with true here, while clearRootView passes false.
            relatedModel?.scheduleClear(true)
        }

        override fun getSubscriptionName(): String = "ContractDetails3RelatedPositionsSubscription"

        /**
         * Opens the contract of the clicked row by conidExchange and secTypeCode; nothing happens
         * if the table, row, contract or activity is missing.
         */
        fun onRowClicked(position: Int) {
            (findTable(fragment())?.getRow(position) as RelatedPositionRow?)?.getContract()?.let { contract ->
                (fragment()?.activity as FragmentActivity?)?.apply {
                    ContractOpener().openByKey(ProgressState(), this, contract.conidExchange, contract.secTypeCode)
                }
            }
        }
    }
}
