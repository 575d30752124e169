/*
 * Lists the live orders for one contract inside contract details. It keeps a header view model,
 * shared through the parent fragment, in sync with order counts and the title mode. Section logic
 * is built from the fragment arguments in onAttach, and the subscription, tab config, log and
 * subscription key all read it, so it must exist before any of them. onResume registers
 * refreshRunnable on the orders model and onPause removes it. Each model change recounts orders,
 * updates header visibility and refreshes the bottom sheet tagged "ORDER_SHEET". Clicking a row
 * opens that sheet, and dialog id 12 routes cancel confirmation back to it.
 */
package atws.activity.contractdetails4.section.orders

import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.ContractDetailsFilteredTable
import atws.activity.contractdetails.ContractDetailsOrderBottomSheet
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.activity.orders.CompactOrderRowColumn
import atws.activity.orders.OrderActionsViewModel
import atws.activity.orders.posttrade.PostTradeExitStrategy
import atws.app.R
import atws.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.orders.OrderUtils
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.RecordUiUtils
import control.Control
import app.base3.BaseOrderRow
import jaltavio.LiveOrderRow
import jaltavio.JaltaVioFragmentBase
import jaltavio.RecurringInvestmentRow
import orders.OrderTypeToken
import app.contractdetails.jaltavio.ContractDetails4OrderSubscription
import resources.StringResources
import app.contractdetails.ContractDetailsOrderSubscription
import app.quoteinfo.ui.CompactOrderRowTable
import app.logging.StringUtils
import utils.FeaturesHelper
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

class ContractDetails4OrdersSectionFragment : BaseContractDetailsOrdersFragment(), ContractDetails4Fragment {
    private var sectionFragLogic: ContractDetails4SectionFragLogic? = null
    private var sectionTitle: View? = null
    private var sectionDivider: View? = null
    private var listContainer: View? = null
    /**
     * Obtained from the parent fragment's ViewModelProvider, so this section and its parent share
     * one instance. It is assigned in onCreateViewGuarded, before onViewReady starts observing it.
     */
    private lateinit var m_headerViewModel: BottomSheetToHeaderViewModel

    override fun getLayoutResId(): Int = R.layout.contract_details_4_orders_section

    override fun createSubscription(key: SubscriptionKey, vararg extraData: Any?): ContractDetailsOrderSubscription {
        return ContractDetails4OrderSubscription(key, sectionLogic, sectionLogic.requireContractDetails())
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        m_headerViewModel = ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel::class.java)
        return rootView
    }

    override fun onReleaseResources() {
        if (sectionFragLogic != null) onDestroy()
        super.onReleaseResources()
    }

    override fun clearRootView() {
        sectionTitle = null
        sectionDivider = null
        listContainer = null
        // View references are dropped here, and the section logic's refresh receiver is
        // unregistered together with them.
        sectionFragLogic?.unregisterRefreshReceiver()
        super.clearRootView()
    }

    override fun onPauseGuarded() {
        (subscription as ContractDetailsOrderSubscription)
            .ordersModel
            .removeListener(refreshRunnable)
        super.onPauseGuarded()
    }

    /**
     * A sheet restored by the fragment manager is re-filled from the row the subscription
     * remembered when the sheet was first opened.
     */
    override fun onResumeGuarded() {
        (subscription as ContractDetailsOrderSubscription)
            .ordersModel
            .addListener(refreshRunnable)

        val orderBottomSheet: ContractDetailsOrderBottomSheet? =
            childFragmentManager.findFragmentByTag("ORDER_SHEET") as ContractDetailsOrderBottomSheet?

        val orderRow: LiveOrderRow? = (baseSubscription as ContractDetails4OrderSubscription?)?.row

        if (orderBottomSheet != null && orderRow != null) initSheetFromOrder(orderRow, orderBottomSheet)
        super.onResumeGuarded()
    }

    override fun getTabConfig() = sectionLogic.subscriptionManager

    override fun onViewReady(rootView: View, savedInstanceState: Bundle?) {
        super.onViewReady(rootView, savedInstanceState)
        sectionTitle = rootView.findViewById(R.id.section_title)
        sectionDivider = rootView.findViewById(R.id.section_divider)
        listContainer = rootView.findViewById(R.id.list_container)
        // Each titleMode change re-applies header visibility. The observer is bound to the view
        // lifecycle, so it stops when the view is destroyed.
        m_headerViewModel.titleMode.observe(viewLifecycleOwner, Observer { mode ->
            updateHeaderVisibility()
        })
    }

    override fun getContractDetailsLog() = sectionLogic.mainModel

    override fun onAttach(context: Context) {
        // The logic is created before super.onAttach, so record and getSectionLogic are ready for
        // the base class's attach steps.
        val logic = ContractDetails4SectionFragLogic(requireArguments(), this)
        record = logic.record
        sectionFragLogic = logic
        super.onAttach(context)
    }

    override fun createOrdersTable(ordersModel: JaltaVioFragmentBase): CompactOrderRowTable {
        return ContractDetailsFilteredTable(
            activity,
            ordersModel,
            this,
            CompactOrderRowColumn(CompactOrderRowColumn.CompactOrderRowViewHolder.CompactOrderRowViewHolderParams()),
            R.layout.contract_details_4_order_row
        )
    }

    override fun initSubscriptionName() = "ContractDetails4OrdersSectionFragment"

    override fun getSubscriptionKey(className: String, key: SubscriptionKey?, hashCode: Int): SubscriptionKey {
        // The contract id is appended to the class name so that each contract gets its own
        // subscription key. For example, className "X" with conid 265598 gives "X_265598".
        return super.getSubscriptionKey("${className}_${sectionLogic.conid}", key, hashCode)
    }

    override fun onLiveOrderClick(row: LiveOrderRow) {
        val activity = hostActivity
        if (activity == null) {
            log.err("onLiveOrderClick Error occurred. Activity is null")
            return
        }
        // A recurring investment row is handed to RecurringInvestmentManager with its investment
        // id and customer account number. Such rows never open the order sheet.
        if (row is RecurringInvestmentRow) {
            RecurringInvestmentManager.sendWithRecurringInvestmentId(activity, row.investment.recurringInvestmentId, row.investment.custAcctNumber)
        } else {
            val orderRec = row.order
            if (orderRec != null) {
                // An order without a conidExch cannot be shown. The user gets a toast instead of the
                // sheet.
                if (StringUtils.isNull(orderRec.conidExch())) {
                    log.err(".onLiveOrderClick Click on order without conidExch: $orderRec")
                    Toast.makeText(activity, StringResources.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // Only orders whose status still allows cancelling react to a click. For any other
                // status the click does nothing.
                if (OrderUtils.canCancelOrderStatus(orderRec.orderStatus)) {
                    val isRestOrderUnlocked = FeaturesHelper.instance().isRestOrderUnlocked()
                    // A locked order goes to the edit activity. The exception is when the REST
                    // order feature is unlocked; then it gets the bottom sheet like any other
                    // order.
                    if (orderRec.isLocked && !isRestOrderUnlocked) {
                        openOrderEditActivity(orderRec, null)
                    } else {
                        // Showing a dialog fragment commits a transaction, and a commit after the
                        // state is saved throws. In that case the click is only logged.
                        if (!childFragmentManager.isStateSaved) {
                            ContractDetailsOrderBottomSheet().apply {
                                initSheetFromOrder(row, this)
                                show(this@ContractDetails4OrdersSectionFragment.childFragmentManager, "ORDER_SHEET")
                            }
                            (baseSubscription as ContractDetails4OrderSubscription?)?.updateRow(row)
                        } else {
                            log.err(".onLiveOrderClick bottom sheet dialog was not shown due childFragmentManager has been saved")
                        }
                    }
                }
            } else {
                log.err(".onLiveOrderClick can't open order. Record is null")
            }
        }
    }

    private fun updateHeaderVisibility() {
        if (m_headerViewModel.isOrdersMode()) {
            BaseUIUtil.setVisibleOrGone(sectionTitle, false)
            // Single-order mode needs exactly one counted order and a single-account allocation.
            // For example, a count of 1 with one account hides the list and divider; a count of 2
            // keeps them visible.
            val singleOrderMode = m_headerViewModel.orderCountData.value?.ordersCount == 1
                    && Control.getInstance().allocationHolder.isSingleAccount()

            BaseUIUtil.setVisibleOrGone(listContainer, !singleOrderMode)
            BaseUIUtil.setVisibleOrGone(sectionDivider, !singleOrderMode)

            // In single-order mode the first order row is published to extraData for the header,
            // but only when the model actually holds orders.
            if (singleOrderMode
                && (subscription as ContractDetailsOrderSubscription).ordersModel.orders.isNotEmpty()
            ) {
                m_headerViewModel.extraData.value =
                    (subscription as ContractDetailsOrderSubscription).ordersModel.orders.first() as BaseOrderRow
            }
        } else {
            BaseUIUtil.setVisibleOrGone(sectionTitle, true)
            BaseUIUtil.setVisibleOrGone(listContainer, true)
            BaseUIUtil.setVisibleOrGone(sectionDivider, true)
        }
    }

    override fun createDialog(id: Int, dialogExtra: Bundle?, activity: Activity): Dialog? {
        return when (id) {
            // cancel order confirmation
            12 -> {
                val orderBottomSheet = childFragmentManager.findFragmentByTag(
                    "ORDER_SHEET"
                ) as ContractDetailsOrderBottomSheet?
                if (orderBottomSheet != null) {
                    // The sheet is flagged as awaiting the confirm dialog. Confirming removes
                    // dialog 12 and asks the sheet to cancel; declining removes it and clears the
                    // flag.
                    orderBottomSheet.setPendingCancelDialog(true)
                    BaseUIUtil.createConfirmDialog(
                        activity,
                        StringResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                        R.string.YES,
                        R.string.NO,
                        { onCancelConfirmed(activity, orderBottomSheet) },
                        { onCancelDeclined(activity, orderBottomSheet) }
                    )
                } else super<BaseContractDetailsOrdersFragment>.createDialog(id, dialogExtra, activity)
            }
            else -> super<BaseContractDetailsOrdersFragment>.createDialog(id, dialogExtra, activity)
        }
    }

    override fun getSectionLogic(): ContractDetails4SectionFragLogic {
        // Throws IllegalStateException with this message if called before onAttach has set the
        // logic.
        return checkNotNull(sectionFragLogic) { "Fragment logic was not initialized" }
    }

    private fun initSheetFromOrder(row: LiveOrderRow?, sheet: ContractDetailsOrderBottomSheet) {
        if (row == null) {
            log.err(".initSheetFromOrder can't init Order bottom sheet due row is null")
            return
        }

        // The sheet is filled only when both the row and the contract details are present.
        // Otherwise the step is logged and the sheet keeps its previous content.
        val cdData = sectionFragLogic?.contractDetails
        if (cdData == null) {
            log.err(".initSheetFromOrder can't init Order bottom sheet due CD data is null")
            return
        }

        val order = row.order
        if (order != null) {
            val commission = order.commission
            // An order has a limit price when its price is non-null. That, with status, order
            // type, record, commission and enabled state, decides exit-strategy availability. Only
            // the AVAILABLE result turns the exit-strategy option on in setOrderData.
            val hasLimitPrice = order.price != null

            val exitStrategyAvailability = PostTradeExitStrategy.buildExitStrategyAvailability(
                order.orderStatus,
                hasLimitPrice,
                OrderTypeToken.fromCode(order.orderType),
                record,
                commission,
                order.isEnabled
            )

            sheet.onOrderUpdated(row)

            // orderMap may return null, so the sheet can receive null OCA orders.
            val ocaOrders = (subscription as ContractDetailsOrderSubscription)
                .ordersModel
                .filter
                .tableModel
                .orderMap
                ?.values
                ?.toList()

            // The OCA list is every order in the table model's order map, not only orders linked
            // to this one. It is null when the map is absent.
            sheet.setOcaOrders(ocaOrders)
            sheet.setOrderData(
                row,
                cdData,
                exitStrategyAvailability.availability == OrderActionsViewModel.OrderActionAvailability.AVAILABLE
            )
        } else {
            log.err(".initSheetFromOrder can't initialize bottom sheet. Record is null")
        }
    }

    private fun onCancelConfirmed(activity: Activity, bottomSheet: ContractDetailsOrderBottomSheet) {
        activity.removeDialog(12)
        bottomSheet.requestCancel()
    }

    private fun onCancelDeclined(activity: Activity, bottomSheet: ContractDetailsOrderBottomSheet) {
        activity.removeDialog(12)
        bottomSheet.setPendingCancelDialog(false)
    }

    /**
     * Created once with the fragment, so the same instance is added in onResume and removed in
     * onPause.
     */
    private val refreshRunnable = Runnable {
        refreshOrders(this)
    }

    /**
     * Recounts orders for the header and refreshes the open order sheet
     */
    private fun refreshOrders(fragment: ContractDetails4OrdersSectionFragment) {
        val model = (fragment.subscription as ContractDetailsOrderSubscription).ordersModel
        // Only BaseOrderRow entries that carry an order record are kept. Rows without an order are
        // left out of the sheet refresh.
        val orders: List<BaseOrderRow> =
            model
                .orders
                .mapNotNull { orderRow ->
                    if (orderRow is BaseOrderRow && orderRow.order != null) orderRow else null
                }
                .toList()

        // Recurring investments for this contract in the current account are added to both the
        // total and the cancelled count, not to filled. For example, 3 orders with 1 cancelled,
        // plus 2 recurring investments, give a total of 5 and a cancelled count of 3.
        val recInvestmentCount = RecurringInvestmentManager
            .getInstance().findByConidForAccount(fragment.record!!.contract.conid).size

        fragment.m_headerViewModel.orderCountData.value = BottomSheetToHeaderViewModel.CountSummary(
            RecordUiUtils.countOrders(model) + recInvestmentCount,
            RecordUiUtils.countFilledOrders(model),
            RecordUiUtils.countCancelledOrders(model) + recInvestmentCount
        )

        fragment.updateHeaderVisibility()
        fragment.updateOrderSheet(orders)
    }

    private fun updateOrderSheet(orders: List<BaseOrderRow>) {
        // Without a host activity there is nothing to refresh, so the sheet is left as is.
        hostActivity ?: return

        val orderBottomSheet: Fragment? =
            childFragmentManager.findFragmentByTag("ORDER_SHEET")

        val selectedRow: BaseOrderRow? = (baseSubscription as ContractDetails4OrderSubscription?)?.row
        if (orderBottomSheet != null && selectedRow != null) {
            // Orders are matched to the selected row by order id. On a match, the sheet gets the
            // fresh row, and its OCA list is replaced with the order records of all rows in this
            // refresh.
            orders.forEach { orderRow ->
                if (StringUtils.equals(orderRow.orderId(), selectedRow.orderId())) {
                    (orderBottomSheet as ContractDetailsOrderBottomSheet)
                        .onOrderUpdated(orderRow)

                    val ocaOrdersUpdated = orders.mapNotNull { it.order }.toList()
                    orderBottomSheet.setOcaOrders(ocaOrdersUpdated)
                }
            }
        }
    }

    override fun isHeaderSupported() = true
}
