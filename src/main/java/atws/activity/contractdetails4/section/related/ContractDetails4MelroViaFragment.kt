/*
 * Shows a contract-details section that lists table rows for the current record's symbol, with a
 * header view model shared with the parent fragment. On view creation the fragment builds the
 * adapter and list and gives the adapter's model to its subscription. On each record update it
 * passes the symbol into that model, sizes the list to fit every row, and publishes the row count
 * to the header. The nested subscription outlives the view. It rebinds the model to the table of
 * whichever fragment is attached, reloads the symbol when the section resumes, and schedules a
 * clear when it pauses.
 */
package atws.activity.contractdetails4.section.related

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import atws.activity.base.BaseFragmentHost
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails2.RelatedPositionRow
import atws.activity.contractdetails2.MelroViaTable
import atws.activity.contractdetails2.MelroViaTableModel
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.table.FixedColumnTableLayoutManager
import atws.shared.ui.table.LayoutManager
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView
import atws.shared.ui.table.ViewHost
import atws.shared.util.BaseUIUtil
import app.contracts.ContractOpener
import control.FixTagChangesSet
import control.Record
import app.melrovia.MelroViaTableAdapter
import resources.ResourceUtils
import contractdetails4.section.ContractDetails4SectionSubscription
import app.logging.StringUtils

class ContractDetails4MelroViaFragment : ContractDetails4BaseFragment<ContractDetails4MelroViaFragment.MelroViaSubscription>() {

    /**
     * Extra data is ignored; the section descriptor comes from the frag logic, so the subscription
     * belongs to this section.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsViewModel, vararg extraData: Any?): MelroViaSubscription {
        return MelroViaSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    private var contentView: View? = null
    private var positionsList: OneWayScrollPaceableRecyclerView? = null
    private var headerModel: BottomSheetToHeaderViewModel? = null
    private var sectionTitle: View? = null
    private var sectionDivider: View? = null

    /**
     * The subscription reaches the adapter through findTable; it is assigned only in
     * createContentView and nulled in clearRootView.
     */
    var table: MelroViaTable? = null
        private set
    /**
     * -1 means no height has been computed yet, so the first update always measures, even when
     * there are zero rows.
     */
    private var lastItemCount = -1

    override fun clearRootView() {
        table?.model?.scheduleClear(false)
        // The reset forces a fresh height pass once the view is created again.
        lastItemCount = -1
        positionsList?.adapter = null
        table = null
        super.clearRootView()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.contract_details_4_related_positions, container, false)
        contentView = rootView

        headerModel = ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel::class.java)

        val actualSubscription = getOrCreateSubscription() as MelroViaSubscription
        val listener = ViewHost.FragmentViewHost(this)
        table = MelroViaTableAdapter(listener, null, actualSubscription.model, R.layout.cd_4_related_positions_row,
                ResourceUtils.getDimenPixels(R.dimen.general_gap), LayoutManager.getMelroViaLayoutForCd4())
        actualSubscription.model = table!!.model

        positionsList = rootView.findViewById(R.id.related_positions_list)
        positionsList!!.layoutManager = createLayoutManager()
        // The list height is set explicitly by updateListHeight, so the list does no nested
        // scrolling and has no item animation.
        positionsList!!.setHasFixedSize(true)
        positionsList!!.isNestedScrollingEnabled = false
        positionsList!!.itemAnimator = null
        positionsList!!.adapter = table
        positionsList!!.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // Taps are handled by the subscription, which looks up the row in the table currently
        // bound to its host.
        positionsList!!.setOnRowClickListener { row, _ -> actualSubscription.openRecordAt(row) }

        // The section stays hidden until updateRecordView sees a non-empty symbol and a model.
        rootView.visibility = View.GONE

        sectionTitle = rootView.findViewById(R.id.section_title)
        sectionDivider = rootView.findViewById(R.id.section_divider)

        // Both observers recompute visibility from current values, so the order in which title
        // mode and order count arrive does not matter.
        headerModel!!.titleMode.observe(viewLifecycleOwner) {
            updateSectionVisibility()
        }

        headerModel!!.orderCountData.observe(viewLifecycleOwner) {
            updateSectionVisibility()
        }

        return rootView
    }

    private fun updateSectionVisibility() {
        headerModel?.let { vm ->
            val hasItems = (vm.orderCountData.value?.ordersCount ?: 0) > 0
            // For example, in MelroVia mode with ordersCount null or 0, the title and divider are
            // gone; outside that mode they show whatever the count.
            val visible = !vm.isMelroViaMode() || hasItems
            BaseUIUtil.setVisibleOrGone(sectionTitle, visible)
            BaseUIUtil.setVisibleOrGone(sectionDivider, visible)
        }
    }

    // Sizes the list to the summed height of all its rows whenever the row count changes
    private fun updateListHeight() {
        positionsList?.let { rv ->
            table?.let { adapter ->
                val count = adapter.itemCount
                // Measuring runs only when the row count differs from the last pass, so updates
                // with an unchanged count cost nothing.
                if (count != lastItemCount) {
                    lastItemCount = count
                    val lp = rv.layoutParams
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    val width = rv.width
                    val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                    var totalHeight = 0
                    // Each row is measured through a newly created, unbound view holder of its
                    // view type, so the height follows the row layout, not the row data; for
                    // example, three 48px rows give 144px.
                    for (i in 0 until count) {
                        val holder = adapter.onCreateViewHolder(rv, adapter.getItemViewType(i))
                        holder.itemView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED)
                        totalHeight += holder.itemView.measuredHeight
                    }
                    lp.height = totalHeight
                    rv.layoutParams = lp
                    rv.requestLayout()
                }
            }
        }
    }

    /**
     * Nothing happens until both the view and the header model exist.
     */
    override fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        val model = table?.model
        val symbol = record.symbol
        if (contentView != null && headerModel != null) {
            if (StringUtils.isNotEmpty(symbol) && model != null) {
                contentView!!.visibility = View.VISIBLE
                subscription().let {
                    if (it != null) {
                        // A symbol counts as changed only while the subscription is attached and
                        // the symbol differs from the last one stored. After a pause currentSymbol
                        // is null, so the first non-empty symbol counts as changed.
                        val isSymbolChanged = it.isRefreshAllowed && !StringUtils.areEqual(symbol, it.currentSymbol)
                        it.currentSymbol = symbol
                        model.updateSymbol(symbol, isSymbolChanged)
                    }
                }
                updateListHeight()
                // The header row count is published after the list has been sized.
                headerModel!!.relatedCountData.value = model.rowCount
            } else {
                // An empty symbol or a missing model hides the whole section and reports zero
                // related rows to the header.
                contentView!!.visibility = View.GONE
                headerModel!!.relatedCountData.value = 0
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A fresh layout manager is built from the context of the new configuration.
        positionsList?.layoutManager = createLayoutManager()
    }

    override fun getSubscriptionName() = "ContractDetails4RelatedPositionsFragment"

    fun createLayoutManager() = FixedColumnTableLayoutManager(requireContext(), 0, 0, true)

    class MelroViaSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, cdData: ContractDetailsViewModel, sectionDescriptor: ContractDetails4SectionDescriptor) : ContractDetails4SectionSubscription(key, fragLogic, cdData, sectionDescriptor) {
        // The fragment sets this after creating the adapter; until then bind, resume and pause
        // leave the model alone.
        var model: MelroViaTableModel? = null
        // This is the last symbol passed into the model, and the value later updates compare
        // against.
        var currentSymbol: String? = null

        /** Rows are rebuilt for a new symbol only while a screen is attached. */
        val isRefreshAllowed: Boolean
            get() = isAttached()

        override fun onFragmentUnbind(fragment: BaseFragmentHost) {
            // The table is told that scrolling has ended before the fragment detaches.
            findTable(fragment)?.onScrollEnd()
            super.onFragmentUnbind(fragment)
        }

        override fun onFragmentBind(fragment: BaseFragmentHost) {
            val table = findTable(fragment)
            // The model's listener moves to the newly bound fragment's table, which may be null,
            // and the model is marked active before the table resets its data.
            model?.let { m -> m.setListener(table); m.isActive = true }
            table?.onDataReset()
            super.onFragmentBind(fragment)
        }

        override fun onSectionResume() {
            // Resume reloads from the section logic's conid symbol with the second argument set to
            // true, and calls onShow only when that symbol is non-empty.
            val resumeSymbol = sectionLogic.conid.symbol
            model?.let { m ->
                if (StringUtils.isNotEmpty(resumeSymbol)) {
                    m.updateSymbol(resumeSymbol, true)
                    m.onShow()
                }
            }
        }

        override fun onSectionPause() {
            // Clearing currentSymbol makes the next attached record update treat its symbol as
            // changed.
            currentSymbol = null
            model?.let { it.scheduleClear(true) }
        }

        fun openRecordAt(row: Int) {
            // Nothing opens if the host, the table, the row or its contract is missing; otherwise
            // the contract opens by its key and sec type.
            val table = findTable(host)
            val rpRow = table?.getRow(row) as RelatedPositionRow?
            val position = rpRow?.contract
            position?.let { rec ->
                (host?.activity as FragmentActivity?)?.let { activity ->
                    ContractOpener().openByKey(ProgressState(), activity, rec.key, rec.secType)
                }
            }
        }

        fun findTable(fragment: BaseFragmentHost?): MelroViaTable? {
            // Returns null when there is no host or no fragment4; otherwise it returns that
            // fragment's current table.
            val relatedFragment = fragment?.fragment4 as ContractDetails4MelroViaFragment?
            return relatedFragment?.table
        }

        override fun getSubscriptionName() = "ContractDetails4RelatedPositionsSubscription"
    }
}
