/*
 * Builds the page configuration menu for the contract details page and runs the actions behind its
 * entries. getPageConfigItems reads the fragment's main and secondary records and its view model,
 * then adds action, switch and separator entries in a fixed order, each gated by an eligibility
 * check and carrying a Runnable that calls one of the private handlers. The handlers start other
 * screens (order entry, exit strategy, option exercise, transaction history, tab and section
 * editors, metrics chooser), flip the stored buy/sell swap setting and broadcast the change, or
 * switch to the legacy UI. The public price alert, transaction history and section editor helpers
 * can also be called on their own.
 */
package atws.activity.contractdetails4

import resources.StringResources
import app.alert.AlertInfo
import alerts.AlertTriggerMethod
import alerts.ConditionType
import android.app.Activity
import android.content.Intent
import android.view.Gravity
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.sydalio.WebAppColumnsChooserActivity
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor
import atws.app.R
import atws.app.TwsApp
import atws.shared.activity.alerts.AlertData
import atws.shared.activity.alerts.AlertParcelable
import atws.shared.activity.alerts.AlertTextUtils
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.activity.orders.OrderUtils
import atws.shared.chart.ChartUtils
import atws.shared.control.AEventSide
import atws.shared.persistent.ConfigStorage
import atws.shared.recurringinvestment.RecurringInvestment
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder
import atws.shared.transactionhistory.TransactionHistoryMode
import atws.shared.transactionhistory.TransactionHistoryPageType
import atws.shared.ui.table.LayoutManager
import atws.util.UiUtil
import column.WebAppColumnsDescriptorWrapper
import app.contracts.SecurityType
import control.Control
import control.Record
import app.nav.AppFacade
import portfolio.PositionUtils
import app.contract.selection.ContractSelectedParcelable
import telemetry.AlertsTelemetryManager
import utils.FeaturesHelper

object ContractDetailsActions {
    private fun closePositionAction(
        record: Record,
        fragment: ContractDetailsFragment4,
        activity: FragmentActivity,
        viewModel: ContractDetailsViewModel
    ) {
        // The branches are checked in order, so a record for which isForecastEnabled holds takes
        // the buy order path even if other checks would also match.
        when {
            OrderUtils.isForecastEnabled(record) -> {
                ContractDetailsActUtils.openBuyOrder(
                    fragment,
                    record,
                    ContractSelectedParcelable.fromRecord(record),
                    true
                )
            }

            OrderUtils.isForecastDisabled(record) -> {
                // This path needs only the conid and the activity, not the fragment or view model
                // data.
                ContractDetailsActUtils.openEventTraderOrder(activity, record.contractKey().conid(), true)
            }

            else -> {
                // Falls back to the general order screen with side code 'B' and the contract
                // details data held by the view model.
                ContractDetailsActUtils.startOrderActivity(fragment, record, null, viewModel.getContractDetailsData(), 'B', true)
            }
        }
    }

    // 40 is the id of the chart settings dialog
    private fun showChartSettings(activity: FragmentActivity) = activity.showDialog(40)

    private fun rearrangeTabs(activity: FragmentActivity) {
        activity.startActivity(Intent(activity, ContractDetails4TabEditActivity::class.java))
    }

    private fun customizeQuote(activity: FragmentActivity) {
        // The descriptor's iServerCodeName becomes the tab id the editor loads and saves sections
        // for.
        startSectionEditor(
            activity,
            R.string.CUSTOMIZE_QUOTE,
            ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN
        )
    }

    private fun customizeCompany(activity: FragmentActivity) {
        startSectionEditor(
            activity,
            R.string.CUSTOMIZE_COMPANY,
            ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY
        )
    }

    private fun customizeMetrics(activity: FragmentActivity, secType: SecurityType) {
        // The chooser is keyed by the security type's key string, which also picks the market data
        // layout.
        openMetricsChooser(activity, secType.key())
    }

    private fun toggleBuySellButtons() {
        // Flips the stored flag first, so receivers of the broadcast, which carries no extras,
        // read the new value from ConfigStorage.
        ConfigStorage.instance.setSwapBuySellButtons(!ConfigStorage.instance.isSwapBuySellButtons())
        LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext).sendBroadcast(
            Intent(
                "BUYSELL_BUTTONS_ORDER_CHANGES"
            )
        )
    }

    private fun openExitStrategy(
        fragment: ContractDetailsFragment4,
        r: Record,
        viewModel: ContractDetailsViewModel
    ) {
        ContractDetailsActUtils.openExitStrategy(
            fragment,
            r,
            viewModel.getContractDetailsData(),
            r.positionData().positionRow()?.exitStrategyData()
        )
    }

    private fun openExercise(fragment: ContractDetailsFragment4, r: Record) {
        val activity = fragment.activity
        // A fragment that is not attached has no activity, and then nothing opens.
        if (activity != null) AppFacade.getHistoryStore().openOptionExercise(activity, r.conidEx)
    }

    private fun runTransactionHistory(viewModel: ContractDetailsViewModel, r: Record, activity: FragmentActivity) {
        startTransactionHistory(viewModel, r, activity)
    }

    private fun openRecurringInvestment(ri: RecurringInvestment?, activity: FragmentActivity, r: Record) {
        // An existing investment is opened by its id and account number; otherwise a request by
        // conid is sent for the current account.
        if (ri != null) {
            RecurringInvestmentManager.sendWithRecurringInvestmentId(activity, ri.recurringInvestmentId, ri.custAcctNumber)
        } else {
            RecurringInvestmentManager.sendConIdRequestForCurrentAccount(activity, r.contractKey().conid())
        }
    }

    @JvmStatic
    fun getPageConfigItems(fragment: ContractDetailsFragment4): List<PageConfigContext> {
        // The menu is empty while the fragment is detached or before the main record is known.
        val activity = fragment.activity ?: return emptyList()
        val r = fragment.mainRecord() ?: return emptyList()
        val secType = r.secTypeObj()
        val viewModel = fragment.mainContract()

        return ArrayList<PageConfigContext>().apply {
            // Adds one close-position entry for each of the main and secondary records that passes
            // the cash quantity check; a null secondary record is skipped.
            listOfNotNull(r, fragment.secondaryRecord()).forEach { record ->
                if (OrderUtils.isCashQuantityEligible(record)) {
                    /**
                     * The entry is disabled only for an event contract while event contract
                     * closing is turned off; every other case is enabled.
                     */
                    val enabled = !(record.isEventContract() && !FeaturesHelper.instance().isEventContractCloseEnabled())
                    add(
                        PageConfigContext(
                            buildClosePositionTitle(activity, record, AEventSide.fromCode(record.eventSideCode())),
                            PageConfigContext.PageConfigType.ACTION,
                            Runnable { closePositionAction(record, fragment, activity, viewModel) },
                            null,
                            enabled,
                            "ClosePosition",
                            R.drawable.ic_close_positions_unavailable_cropped,
                            false
                        ).apply {
                            // Tints the entry with the theme's sell colour.
                            setColorAttr(R.attr.colorSell)
                        }
                    )
                }
            }
            // Needs both a non-zero position and exit strategy availability.
            if (PositionUtils.isNonZeroNumber(r.position()) && PositionUtils.isExitStrategyAvailable(r)) {
                add(
                    PageConfigContext(
                        StringResources.getString(R.string.EXIT_STRATEGY),
                        PageConfigContext.PageConfigType.ACTION,
                        Runnable { openExitStrategy(fragment, r, viewModel) },
                        null,
                        "ExitStrategy",
                        R.drawable.ic_cd4_exit_strategy
                    )
                )
            }
            if (PositionUtils.isExitStrategyEligible(r)) {
                add(
                    PageConfigContext(
                        StringResources.getString(R.string.EXERCISE_LAPSE_SHORT),
                        PageConfigContext.PageConfigType.ACTION,
                        Runnable { openExercise(fragment, r) },
                        null,
                        "ExerciseLapse",
                        R.drawable.ic_option_exercise_24dp
                    )
                )
            }
            // Transaction history is offered for every record, with no gate.
            add(
                PageConfigContext(
                    StringResources.getString(R.string.ORDER_MANAGEMENT_),
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable { runTransactionHistory(viewModel, r, activity) },
                    null,
                    "TransactionHistory",
                    R.drawable.ic_transactions
                )
            )
            // The title reads manage when a nearest investment exists for the conid and create
            // otherwise.
            if (RecurringInvestmentManager.getInstance().isCurrentAccountEligible() && r.supportsRecurringInvestment()) {
                val ri = RecurringInvestmentManager.getInstance().findNearestInvestment(r.contractKey().conid())
                add(
                    PageConfigContext(
                        StringResources.getString(
                            if (ri != null) R.string.RI_MANAGE
                            else R.string.RI_CREATE_V2
                        ),
                        PageConfigContext.PageConfigType.ACTION,
                        Runnable { openRecurringInvestment(ri, activity, r) },
                        null,
                        "RecurringInvestment",
                        R.drawable.ic_recurring_investments
                    ).apply {
                        // Only an existing investment gets the progress marker and its next
                        // maturity date as info text.
                        if (ri != null) {
                            setProgress(true)
                            infoField = RecurringInvestmentManager.formatNextMaturityDate(ri)
                        }
                    }
                )
            }
            // A bold full-width separator sits between the position actions above and the page
            // layout settings below.
            add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).also {
                it.setFullWidth(true)
                it.setBold(true)
            })
            // The current tab decides whether chart settings apply.
            val section = fragment.currentTab()

            if (isChartAvailable(viewModel, section)) {
                add(
                    PageConfigContext(
                        StringResources.getString(R.string.CHART_SETTINGS_2),
                        PageConfigContext.PageConfigType.ACTION,
                        Runnable { showChartSettings(activity) },
                        null,
                        "ChartSettings",
                        R.drawable.ic_cd4_chart_settings
                    )
                )
            }
            add(
                PageConfigContext(
                    StringResources.getString(R.string.REARRANGE_TABS),
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable { rearrangeTabs(activity) },
                    null,
                    "Sections",
                    R.drawable.ic_manage_tabs
                )
            )
            // Offered only when the main fundamentals section is allowed on the quote tab for this
            // record.
            if (ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN.sectionAllowed(viewModel.record(), ContractDetails4TabDescriptor.quote)) {
                add(
                    PageConfigContext(
                        StringResources.getString(R.string.CUSTOMIZE_QUOTE),
                        PageConfigContext.PageConfigType.ACTION,
                        Runnable { customizeQuote(activity) },
                        null,
                        "CustomizeQuotes",
                        R.drawable.ic_customize_quote
                    )
                )
            }
            if (ContractDetails4TabDescriptor.company.canShowTab(viewModel)) {
                add(
                    PageConfigContext(
                        StringResources.getString(R.string.CUSTOMIZE_COMPANY),
                        PageConfigContext.PageConfigType.ACTION,
                        Runnable { customizeCompany(activity) },
                        null,
                        "CustomizeCompany",
                        R.drawable.ic_customize_company
                    )
                )
            }
            // The metrics entry reuses the "Sections" key that the rearrange tabs entry also uses.
            if (WebAppColumnsDescriptorWrapper.isSupported(secType)) {
                add(
                    PageConfigContext(
                        StringResources.getString(R.string.CUSTOMIZE_METRICS),
                        PageConfigContext.PageConfigType.ACTION,
                        Runnable { customizeMetrics(activity, secType) },
                        null,
                        "Sections",
                        R.drawable.ic_settings
                    )
                )
            }
            // The switch shows the stored swap value and is not offered for event contracts.
            if (!r.isEventContract()) {
                add(
                    PageConfigContext(
                        StringResources.getString(R.string.SWAP_BUY_SELL_BUTTONS),
                        PageConfigContext.PageConfigType.SWITCH,
                        Runnable { toggleBuySellButtons() },
                        ConfigStorage.instance.isSwapBuySellButtons(),
                        null
                    )
                )
            }
            add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).apply { setFullWidth(true) })
            // The revert entry appears when trading is not allowed or event contracts are
            // disabled, and only while the legacy revert is not hidden; it is aligned to the end.
            if ((!viewModel.isTradingAllowed() || !FeaturesHelper.instance().isEventContractsEnabled()) && !FeaturesHelper.instance().isLegacyUiRevertHidden()) {
                add(
                    PageConfigContext(
                        StringResources.getString(R.string.REVERT_TO_LEGACY_),
                        PageConfigContext.PageConfigType.ACTION,
                        Runnable { revertToLegacy(activity) },
                        null,
                        "RevertToLegacy",
                        true,
                        false
                    ).apply { setGravity(Gravity.END) }
                )
            }
        }
    }

    /**
     * Opens the trades page in order management mode as a transparent screen outside the root
     * container, filtered to this contract's conid and exchange.
     */
    fun startTransactionHistory(viewModel: ContractDetailsViewModel, r: Record, activity: Activity) {
        activity.startActivity(
            TransactionHistoryIntentBuilder(TransactionHistoryPageType.TRADES)
                .setMode(TransactionHistoryMode.ORDER_MANAGEMENT)
                .setContractDetails(viewModel.getContractDetailsData())
                .setConidExchange(r.conidEx)
                .setSymbol(viewModel.getCurrency())
                .setOpenInRootContainer(false)
                .setTransparent(true)
                .build(activity)
        )
    }

    /**
     * The chooser gets the market data layout for the given security type and the customize
     * metrics title.
     */
    fun openMetricsChooser(activity: Activity, secType: String) {
        WebAppColumnsChooserActivity.launchWithSecTypeAndTitle(
            activity,
            LayoutManager.getMarketDataLayout(secType),
            secType,
            StringResources.getString(R.string.CUSTOMIZE_METRICS)
        )
    }

    /**
     * Passes the title resource id and the descriptor's code name under the
     * "atws.contractdetails4.tabId" key.
     */
    fun startSectionEditor(activity: Activity, titleResId: Int, sectionDescriptor: ContractDetails4SectionDescriptor) {
        activity.startActivity(
            Intent(activity, ContractDetails4WebSectionEditActivity::class.java).apply {
                putExtra("atws.activity.title", titleResId)
                putExtra("atws.contractdetails4.tabId", sectionDescriptor.iServerCodeName())
            }
        )
    }

    fun buildClosePositionTitle(activity: Activity, positionRec: Record, side: AEventSide?): String {
        // Position text is passed through the privacy formatter so it can be masked.
        val posId = UiUtil.formatPrivacyText(activity, positionRec.position())
        return StringResources.getString(
            R.string.CLOSE_POSITION
        ) + " " + when {
            // Without a side, or with event contracts disabled, the text is short or long
            // according to hasNegativeId; otherwise it is the event contract wording with the
            // side's display name.
            side == null || !FeaturesHelper.instance().isEventContractsEnabled() -> StringResources.formatString(
                if (PositionUtils.hasNegativeId(positionRec)) R.string.CLOSE_POSITION_SHORT
                else R.string.CLOSE_POSITION_LONG, UiUtil.formatPrivacyText(activity, posId)
            )

            else -> StringResources.formatString(
                R.string.CLOSE_POSITION_LONG_EVENT_CONTRACT,
                posId,
                StringResources.getString(side.displayName)
            )
        }
    }

    /**
     * Both must hold: ordering is blocked for the record, and the tab's section list includes the
     * chart section.
     */
    fun isChartAvailable(viewModel: ContractDetailsViewModel, section: ContractDetails4TabDescriptor): Boolean =
        ChartUtils.isOrderingBlocked(viewModel.record()) && section.getSections(viewModel).contains(ContractDetails4SectionDescriptor.CHART)

    @JvmStatic
    fun startPriceAlertForContract(activity: Activity, cdData: ContractDetailsViewModel, instrTxt: String?) {
        // The alert description joins the view model's currency with the details model's two
        // descriptions.
        startPriceAlert(
            activity,
            AlertTextUtils.joinAlertText(
                cdData.getCurrency(),
                cdData.getDetailsModel().description1(),
                cdData.getDetailsModel().description2()
            ),
            cdData.record(),
            instrTxt
        )
    }

    @JvmStatic
    fun startPriceAlertForRecord(activity: Activity, record: Record, instrTxt: String?) {
        // Same as the contract variant, but every text part comes from the record itself.
        startPriceAlert(
            activity,
            AlertTextUtils.joinAlertText(record.currency(), record.description1(), record.description2()),
            record,
            instrTxt
        )
    }

    @JvmStatic
    fun startPriceAlert(activity: Activity, contractDesc: String?, record: Record, instrTxt: String?) {
        val condition = AlertInfo.Condition()
        condition.setType(ConditionType.CONDITION_PRICE.key())
        condition.setConidEx(record.conidEx)
        condition.setContractDescription(contractDesc)
        // New alerts start as a price condition that triggers when the price is at or below the
        // target.
        condition.setOperator("<=")
        val secType = record.secTypeObj()
        // Forex and commodity contracts trigger on bid/ask; every other security type triggers on
        // the last price.
        val triggerMethod: AlertTriggerMethod = if (secType == SecurityType.FOREX || secType == SecurityType.COMMODITY) {
            AlertTriggerMethod.BID_ASK
        } else {
            AlertTriggerMethod.LAST
        }
        condition.setTriggerMethod(triggerMethod.key())

        // The alert holds a single condition wrapped as one parcelable order.
        val alertOrders = arrayListOf(AlertParcelable(condition))
        val i = AppFacade.getMainIntents().createAlertIntent(
            activity, AlertData.Builder()
                .setOrders(alertOrders)
                .setDuration(record.conidEx)
                .setEmailNote(true)
                .setName(instrTxt)
                .setMessage(AlertsTelemetryManager.ActionType.Create.apiKey)
                .build()
        )
        // The alert screen is opened with the transparent flag set.
        i.putExtra("atws.activity.transparent", true)
        activity.startActivity(i)
    }

    private fun revertToLegacy(activity: FragmentActivity) {
        switchToLegacyUi(activity)
    }

    fun switchToLegacyUi(activity: Activity) = with(ConfigStorage.instance) {
        // The legacy choice is stored and reported to the parameters sink before the legacy screen
        // is launched.
        setUseLegacyContractDetails(true)
        Control.getInstance().getParametersSink().setLegacyUi(true)
        (activity as ContractDetailsActivity4).launchLegacyActivity()
    }
}
