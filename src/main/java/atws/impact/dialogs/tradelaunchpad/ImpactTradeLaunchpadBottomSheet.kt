/*
 * Builds the trade launchpad bottom sheet on top of the base launchpad fragment: it wires the buy,
 * sell, swap, options and fund-account buttons and the count cards, and shows a recents list with
 * company logos and FYI notification text. setupRecentsList builds the UI and registers listeners,
 * and getPageSettings writes the portfolio counts into it. onRecordChanged and scheduleLogoPreload
 * both write to companyLogoShown and request logos, and every finished logo download redraws the
 * recents adapter. FYI counter callbacks are moved onto the UI thread before they touch the
 * notification text. The accessibility listener is removed in onDestroyView and the logo listener
 * in onDestroy.
 */
package atws.impact.dialogs.tradelaunchpad

import resources.StringResources
import app.contracts.SecurityType
import app.fyi.config.FYIConfiguration
import app.logging.StringUtils
import app.nav.AppFacade
import app.sso.SsoAuthenticator
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.PortfolioSubscription
import atws.app.R
import atws.impact.fyi.ImpactFyiSettingsActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.app.BaseClient
import atws.shared.app.WorkerSubsystem
import atws.shared.logos.CompanyLogoManager
import atws.shared.options.OptionsUtils
import atws.shared.orders.swap.SwapBottomSheetDialogFragment
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.selectcontract.RedirectTarget
import atws.shared.transactionhistory.TransactionHistoryPageType
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import atws.shared.util.FyiBundles
import atws.shared.util.SelectContractIntents
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import control.AllowedFeatures
import control.AppType
import control.Control
import control.Record
import feature.fyi.lib.model.FyiConfigType
import fyi.TradePageCounterAdapter
import impact.launchpad.ImpactTradeLaunchpadAdapter
import impact.launchpad.ImpactTradeLaunchpadSubscription
import launchpad.RecentsItemDecoration
import orders.view.TransactionHistoryFilter
import ixrivik.BaseRemoteFileDownloader
import ssoserver.SsoAction
import uar.UserAccessRight
import utils.CommonUtils2
import utils.FeaturesHelper
import utils.OrderUiUtils
import permissions.PermissionChecker
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

/**
 * Supplies the subscription, recents adapter, read-only switch and layout to the base launchpad
 * fragment through the factory overrides below.
 */
class ImpactTradeLaunchpadBottomSheet : BaseTradeLaunchpadFragment<ImpactTradeLaunchpadSubscription>() {

    private var searchSymbolsView: View? = null
    /**
     * Set in setupRecentsList, but updateScrollControls looks the recents list up again by id
     * instead of reading this field.
     */
    private var recentsList2: RecyclerView? = null
    // Keeps track of which contracts have already triggered a logo request.
    private val companyLogoShown = HashMap<String, Boolean>()
    /**
     * Ignores both callback arguments, so any finished logo download redraws the whole recents
     * adapter.
     */
    private val dataChangeListener = BaseRemoteFileDownloader.DownloadListener2 { _, _ -> adapter?.notifyDataSetChanged() }
    // Observe accessibility toggles to show or hide the scroll helpers.
    private val accessibilityListener = AccessibilityManager.AccessibilityStateChangeListener {
        updateScrollControls()
    }
    /**
     * Stays hidden until one of the two FYI callbacks makes it visible, and both callbacks
     * overwrite its text and click handler.
     */
    private var tradePushNotifAdv: TextView? = null
    /**
     * Subscribed under the "TP" key in onDataLoaded; each callback hops to the UI thread and then
     * does nothing if the sheet no longer has a host activity.
     */
    private val bottomSheetListener = object : TradePageCounterAdapter.Listener {
        override fun accept(conf: FYIConfiguration) {
            BaseUIUtil.runOnUiThread {
                if (hostActivity != null) {
                    showFyiSetting(conf)
                }
            }
        }

        // Shows the config type's own text, unlike accept, which shows an on/off setting message.
        override fun onConfigTypeReceived(type: FyiConfigType) {
            BaseUIUtil.runOnUiThread {
                if (hostActivity != null) {
                    showFyiNotification(type)
                }
            }
        }
    }

    override fun setupRecentsList() {
        // Calls super first so the base views exist; every view after this is looked up by id and
        // configured only if the layout contains it.
        super.setupRecentsList()
        val btnBuy = rootView.findViewById<MaterialButton>(R.id.btn_buy)
        btnBuy?.let {
            setButtonIcon(it, OrderUiUtils.subtitleRes)
            it.setText(R.string.BUY)
            // The character passed to startSearchScreenForOrder selects the side: 'B' here and 'S'
            // for the sell button.
            it.setOnClickListener { startSearchScreenForOrder('B') }
        }

        val btnSell = rootView.findViewById<MaterialButton>(R.id.btn_sell)
        btnSell?.let {
            setButtonIcon(it, OrderUiUtils.detailRes)
            // Sell text turns red only in the global trader app type.
            if (AppType.globalTrader()) {
                it.setTextColor(AppCompatResources.getColorStateList(it.context, R.color.impact_red_selector))
            }
            it.setText(R.string.SELL)
            it.setOnClickListener { startSearchScreenForOrder('S') }
        }

        val btnSwap = rootView.findViewById<MaterialButton>(R.id.btn_swap)
        btnSwap?.let {
            // The swap button is shown only when isHsbcApp is true.
            it.isVisible = AllowedFeatures.isHsbcApp()
            setButtonIcon(it, OrderUiUtils.primaryTitleRes)
            it.setText(R.string.IMPACT_SWAP)
            it.setOnClickListener {
                // In read-only mode the switch is asked to upgrade, and the switch built in
                // createRorwSwitch answers launchRequestedActivity by opening the swap dialog.
                if (Control.instance().isReadOnlyMode()) {
                    rorwSwitch.upgradeWhenReady(null)
                } else {
                    openSwapDialog()
                }
            }
        }

        val btnOptions = rootView.findViewById<MaterialButton>(R.id.btn_options)
        btnOptions?.let {
            it.isVisible = OptionsUtils.isOptionsAllowed()
            setButtonIcon(it, OrderUiUtils.badgeRes)
            it.setText(R.string.OPTIONS)
            it.setOnClickListener {
                startActivity(SelectContractIntents.createDerivativeRedirectIntent(it.context, RedirectTarget.OPTIONS, SecurityType.OPTION))
                dismiss()
            }
        }

        val btnFundAccount = rootView.findViewById<MaterialButton>(R.id.btn_fund_account)
        btnFundAccount?.let {
            // Shown only with the FINANCIAL_INBOUND right, and unlike the other actions this click
            // leaves the sheet open.
            it.isVisible = PermissionChecker.hasRight(UserAccessRight.FINANCIAL_INBOUND)
            it.setOnClickListener {
                SsoAuthenticator.openSsoByType(it.context, SsoAction.TA_FUND_ACCOUNT)
            }
        }

        val ordersCountContainer = rootView.findViewById<View>(R.id.orders_count_container)
        ordersCountContainer?.setOnClickListener { openTransactions(TransactionHistoryPageType.ORDERS) }
        // Marks the count card as a button for accessibility services, as done for each of the
        // other cards below.
        AccessibilityHelper.postSetButtonRoleDelegate(ordersCountContainer)

        val tradesCountContainer = rootView.findViewById<View>(R.id.trades_count_container)?.apply {
            setOnClickListener { openTransactions(TransactionHistoryPageType.TRADES) }
        }
        AccessibilityHelper.postSetButtonRoleDelegate(tradesCountContainer)

        val optionsCountContainer = rootView.findViewById<View>(R.id.option_count_container)
        AccessibilityHelper.postSetButtonRoleDelegate(optionsCountContainer)
        // True only when the native feature is on and the auth store is not restricted; it decides
        // whether the option-position card and its divider are shown, and it feeds the card corner
        // choice below.
        val secondaryActivityIntent = AllowedFeatures.isNativeFeatureEnabled() && !Control.instance().authStore().isRestricted()
        if (secondaryActivityIntent) {
            optionsCountContainer?.setOnClickListener { openSecondaryActivity() }
        } else {
            optionsCountContainer?.isVisible = false
            val dividerView = rootView.findViewById<View>(R.id.option_count_container_divider)
            dividerView?.isVisible = false
        }

        val recurringInvestmentContainer = rootView.findViewById<View>(R.id.recurring_investment_container)
        AccessibilityHelper.postSetButtonRoleDelegate(recurringInvestmentContainer)
        val hasEligibleAccounts = RecurringInvestmentManager.getInstance().hasEligibleAccounts()
        if (hasEligibleAccounts) {
            recurringInvestmentContainer?.setOnClickListener { processRecurringClick() }
            // Fills the recurring investment count at once, not only when the page is next
            // selected.
            onPageSelected()
        } else {
            recurringInvestmentContainer!!.isVisible = false
            val dividerView = rootView.findViewById<View>(R.id.recurring_investment_container_divider)
            dividerView?.isVisible = false
        }

        // The last visible card gets the end-cornered drawable. Example: options shown and no
        // eligible accounts gives the trades card false and the options card true, so only the
        // options card is end-cornered.
        setCardBackground(tradesCountContainer, (secondaryActivityIntent || hasEligibleAccounts).not())
        setCardBackground(optionsCountContainer, (hasEligibleAccounts).not())

        // Set up a listener for the search symbols view
        searchSymbolsView = rootView.findViewById(R.id.search_symbols_click)
        searchSymbolsView?.setOnClickListener { openSymbolSearch() }

        recentsList2 = rootView.findViewById(R.id.recents_list)
        recentsList2?.addItemDecoration(RecentsItemDecoration())

        // Pairs with removeListener in onDestroy, so the logo listener lives as long as the
        // fragment rather than its view.
        CompanyLogoManager.getInstance().addListener(dataChangeListener)

        tradePushNotifAdv = rootView.findViewById(R.id.trade_push_notif_adv)
        val cardButton = rootView.findViewById<MaterialButton>(R.id.event_trader_link)
        // The event trader link is always hidden in this sheet.
        cardButton?.isVisible = false

        // Ensure scroll controls match current accessibility state before listeners register.
        updateScrollControls()
        AccessibilityHelper.addStateListener(requireContext(), accessibilityListener)
    }

    override fun getPageSettings(): PortfolioSubscription.SelectionListener {
        // A null state is ignored and the previous texts stay. The option count is shown as count
        // over total, so 3 and 10 give "3 / 10".
        return PortfolioSubscription.SelectionListener { state ->
            if (state != null) {
                rootView.findViewById<TextView>(R.id.trades_count)?.text = state.tradesCount()
                rootView.findViewById<TextView>(R.id.orders_count)?.text = state.ordersCount()
                rootView.findViewById<TextView>(R.id.option_pos_item_count)?.text = "${state.optionPositionCount() ?: ""} / ${state.optionPositionTotal() ?: ""}"
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.impact_trade_launchpad_bottom_sheet_dialog

    override fun openContractDetails(data: Record) {
        // The subscription decides whether to handle the record and calls the lambda to fall back
        // to the base behaviour; with no subscription nothing happens.
        subscription?.openContractDetails(data) {
            super.openContractDetails(data)
        }
    }

    override fun onRecordChanged(record: Record) {
        // Requests a logo only the first time a record key with a logo id is seen here, since a
        // missing map entry is read as false.
        if (StringUtils.isNotEmpty(record.logoId())) {
            val requested = CommonUtils2.valueOrDefaultBoolean(companyLogoShown[record.recordKey()], false)
            if (!requested) {
                CompanyLogoManager.getInstance().requestLogo(record, LOGO_TYPE)
                companyLogoShown[record.recordKey()] = true
            }
        }
        super.onRecordChanged(record)
    }

    override fun updateRecentPanel(qty: Int, connected: Boolean) {
        super.updateRecentPanel(qty, connected)
        // When connected with zero recents, Material's bottom sheet container is expanded fully.
        if (connected && qty == 0) {
            (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
                val behaviour = BottomSheetBehavior.from(it)
                behaviour.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    private fun openFyiSettings() {
        // Uses the same "TP" key that onDataLoaded subscribes with, then dismisses the sheet.
        ImpactFyiSettingsActivity.start(
            rorwSwitch,
            requireContext(),
            FyiBundles.createSettingBundle("TP")
        )
        dismiss()
    }

    private fun openSwapDialog() {
        // Dismisses first and then shows the swap dialog through the parent fragment manager,
        // which is not this sheet's own.
        dismiss()
        SwapBottomSheetDialogFragment.showNew(parentFragmentManager)
    }

    private fun openSecondaryActivity() {
        // Does nothing if detached. It skips the launch when the host is an exclusive
        // TransactionHistoryFilter, but it still dismisses.
        activity?.let {
            if (it !is TransactionHistoryFilter || !it.isExclusive) {
                it.startActivity(Intent(it, AppFacade.alertIntents().optionPositionsActivity()))
            }
            dismiss()
        }
    }

    private fun showFyiSetting(conf: FYIConfiguration) {
        tradePushNotifAdv?.let {
            it.isVisible = true
            // The format is picked by conf.isEnabled, and the config type's name is passed as its
            // argument.
            it.text = StringResources.getString(
                if (conf.isEnabled) R.string.FYI_SETTING_ON else R.string.FYI_SETTING_OFF, conf.type.name
            )
            it.setOnClickListener { openFyiSettings() }
        }
    }

    private fun showFyiNotification(type: FyiConfigType) {
        tradePushNotifAdv?.let {
            it.isVisible = true
            it.text = type.text()
            it.setOnClickListener { openFyiSettings() }
        }
    }

    override fun onPageSelected() {
        // A count of 0 hides the number and shows the plus icon; a count of 2 shows "2" and hides
        // the icon.
        val recurringCount = RecurringInvestmentManager.getInstance().countInvestments()
        rootView.findViewById<TextView>(R.id.recurring_investment_item_count)?.apply {
            isVisible = recurringCount != 0
            text = recurringCount.toString()
        }

        rootView.findViewById<View>(R.id.recurring_investment_plus_icon)?.isVisible = recurringCount == 0
    }

    private fun setButtonIcon(btn: MaterialButton, icon: Int) = btn.setIconResource(icon)

    /**
     * isEnd picks the end-cornered card drawable over the plain rectangle, and a null view is
     * ignored.
     */
    private fun setCardBackground(view: View?, isEnd: Boolean) {
        view?.setBackgroundResource(
            if (isEnd) R.drawable.impact_card_small_end_cornered
            else R.drawable.impact_card_rectangle_background
        )
    }

    private fun openSymbolSearch() {
        startActivity(SelectContractIntents.createBaseIntent(requireActivity()))
        dismiss()
    }

    /**
     * Reduces the sheet to the funding action by hiding the count cards and trading buttons and
     * showing the fund account container.
     */
    fun showFundAccountOnly() {
        rootView.findViewById<View>(R.id.orders_trades_count_container)?.isVisible = false
        rootView.findViewById<View>(R.id.trading_buttons)?.isVisible = false
        rootView.findViewById<View>(R.id.fund_account_container)?.isVisible = true
    }

    override fun onDestroy() {
        super.onDestroy()
        CompanyLogoManager.getInstance().removeListener(dataChangeListener)
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView, while the fragment is still attached and requireContext
        // still returns.
        AccessibilityHelper.removeStateListener(requireContext(), accessibilityListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Preloads logos for the current recents list on every resume.
        loadRecentList()
    }

    override fun onDataLoaded() {
        // Subscribes only when FYI is enabled, and only if the client has an FYI counter instance.
        if (FeaturesHelper.instance().isFyiEnabled()) {
            BaseClient.getInstance().fyiCounterInstance?.subscribe("TP", bottomSheetListener)
        }
    }

    private fun updateScrollControls() {
        // Scroll helpers show when an accessibility service is active or in the HSBC app type.
        val show = AccessibilityHelper.isAccessibilityServiceActive(context) || AppType.hsbc()
        // Scroll direction is mirrored for right-to-left layouts.
        val direction = if (BaseUIUtil.isRtlLayout()) -1 else 1
        rootView.findViewById<View>(R.id.scroll_back)?.setOnClickListener {
            rootView.findViewById<RecyclerView>(R.id.recents_list).apply {
                // Each press scrolls half the list width. For an 800 px list in left-to-right
                // layout, back scrolls -400 and forward scrolls +400; right-to-left layout swaps
                // the signs.
                smoothScrollBy(-direction * (width / 2), 0)
            }
        }
        rootView.findViewById<View>(R.id.scroll_forward)?.setOnClickListener {
            rootView.findViewById<RecyclerView>(R.id.recents_list).apply {
                smoothScrollBy(direction * (width / 2), 0)
            }
        }
        // Only the visibility and margin changes run through runOnUiThread; the click handlers
        // above are set directly.
        BaseUIUtil.runOnUiThread {
            rootView.findViewById<View>(R.id.scroll_back_container)?.isVisible = show
            rootView.findViewById<View>(R.id.scroll_forward_container)?.isVisible = show
            rootView.findViewById<RecyclerView>(R.id.recents_list)?.let { recycler ->
                val params = recycler.layoutParams as ConstraintLayout.LayoutParams
                // When the helpers are shown, both side margins become the impact_xl dimension to
                // make room for them; otherwise they are 0, and top and bottom margins are kept.
                val horizontalMargin = if (show) recycler.resources.getDimensionPixelSize(R.dimen.impact_xl) else 0
                params.setMargins(horizontalMargin, params.topMargin, horizontalMargin, params.bottomMargin)
                recycler.layoutParams = params
            }
        }
    }

    override fun createRorwSwitch(): RoRwSwitchLogic {
        // launchRequestedActivity ignores the intent, opens the swap dialog and reports the launch
        // as handled by returning true.
        return object : RoRwSwitchLogic(this) {
            override fun launchRequestedActivity(context: Activity, intent: Intent?): Boolean {
                openSwapDialog()
                return true
            }
        }
    }

    override fun createRecentAdapter(recentList: MutableList<Record>, context: Context, subs: ImpactTradeLaunchpadSubscription): ImpactTradeLaunchpadAdapter {
        // The adapter is built from the subscription and context alone.
        return ImpactTradeLaunchpadAdapter(subs, context)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): ImpactTradeLaunchpadSubscription = ImpactTradeLaunchpadSubscription(key)

    private fun loadRecentList() {
        // Takes the subscription's current recents and hands them to the worker-thread logo
        // preload.
        val list = subscription!!.recentList()
        scheduleLogoPreload(list)
    }

    private fun scheduleLogoPreload(list: List<Record>) {
        // Posts nothing if there is no worker subsystem. Unlike onRecordChanged, it requests a
        // logo for every record with a logo id without checking the map, then marks each key as
        // requested.
        WorkerSubsystem.getInstance()?.post(Runnable {
            for (record in list) {
                if (StringUtils.isNotEmpty(record.logoId())) {
                    CompanyLogoManager.getInstance().requestLogo(record, LOGO_TYPE)
                    companyLogoShown[record.recordKey()] = true
                }
            }
        })
    }

    companion object {
        @JvmStatic
        fun createInstance(): ImpactTradeLaunchpadBottomSheet = ImpactTradeLaunchpadBottomSheet()
    }
}
