/*
 * Shows a bottom sheet with details for one option contract or a multi-leg option combo, built
 * from a Bundle that the companion factories and Builder fill. readArguments turns that Bundle
 * into fields such as the contract, its Record from Control, side, sizes and flags. bindViews then
 * wires views, the leg list, order buttons and a child performance fragment, and reloadArguments
 * repeats both steps on a live view. Live values arrive through updateFromRecord, updateLegRecord
 * and updateDividendSection, which are driven by the subscription that BaseFragmentLogic manages
 * through the lifecycle hooks. Order buttons start the order activity with intent extras, then
 * dismiss the sheet and notify the Listener, and the watchlist icon adds or removes the contract.
 */
package atws.impact.options.details

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.contract.selection.ContractSelectedParcelable
import app.logging.StringUtils
import app.quote.QuotePersistentItem
import atws.activity.base.BaseFragmentHost
import atws.activity.base.BaseFragmentLogic
import atws.activity.base.RequestCodeHost
import atws.app.R
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import atws.impact.options.ImpactOptionChainSubscription
import atws.impact.orders.ImpactLegsView
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.ContractDetailsHost
import atws.shared.activity.base.FragmentState
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.orders.OrderUtils
import atws.shared.activity.orders.OrderValueKey
import atws.shared.activity.orders.BaseOrderFragment.OrderStatePair
import atws.shared.activity.quotes.QuotePageType
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.persistent.LocalWatchlist
import atws.shared.ui.ImpactOptionDetailDividendView
import atws.shared.ui.ImpactOptionGreekView
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.BaseUIUtil.DebitCreditTip
import atws.shared.util.LinksUtils2
import atws.shared.util.OrderDisplayUtil
import atws.util.UiUtil
import app.contracts.ComboContract
import app.contracts.SecurityType
import control.AllowedFeatures
import control.Control
import control.Record
import control.TradeAction
import app.nav.AppFacade
import impact.detail.ImpactOptionDetailSubscription
import app.quotes.QuotesSubscription
import resources.StringResources
import session.ActiveSession
import app.attrs.SubscriptionMgr
import utils.CommonUtils2
import utils.NumberUtils
import utils.StringCallback
import java.io.Serializable

/**
 * Acts as a BaseFragmentHost so that BaseFragmentLogic can attach, show, hide and detach the
 * detail subscription through this fragment. The lateinit fields below are set in readArguments
 * and bindViews, so those two must run before any update method is called.
 */
class ImpactOptionDetailBottomSheetFragment : TwsBottomSheetDialogFragment(), BaseFragmentHost {

    /**
     * A null mode shows a plain, uncoloured title, and the order and performance paths then use
     * side 'B'.
     */
    private var legMode: ImpactOptionChainSubscription.Mode? = null
    /**
     * Parsed from ARG_CON_ID_EX. For a combo, bindViews looks up each leg's ratio here with
     * findLeg to derive that leg's side and size.
     */
    private lateinit var conIdEx: ComboContract
    /**
     * Looked up from Control for conIdEx. updateFromRecord only repaints when the incoming record
     * equals this one.
     */
    private lateinit var record: Record
    private var symbol: String? = null
    /**
     * True only when built by createSingleLegFragment, because createArguments always stores false
     * and so gives the multi-leg layout.
     */
    private var singleLegMode: Boolean = true
    /**
     * Stored as an absolute value. It is the order size for single-leg orders and the fallback
     * size for the performance fragment when the contract is not a combo.
     */
    private var singleLegSize: Int = 1
    /**
     * When true, the title shows the rollover summary, leg editing is hidden and multi-leg orders
     * carry rolloverSize as their size.
     */
    private var rollOverOption: Boolean = false
    private var rolloverSize: Int = 1

    private lateinit var orderOriginator: String
    private var hideActionButtons: Boolean = false
    /**
     * True only when orderOriginator is exactly "SingleSidedOptionsChain". When false, leg editing
     * and the add-to-strategy action are hidden.
     */
    private var singleSidedChain: Boolean = true

    /**
     * Its booleanValue marks a web-driven order. Its value is then the contract key for watchlist
     * actions and for the performance record, and its name replaces the contract description in
     * the title.
     */
    private var webDrivenExtras: OrderStatePair? = null
    private var accountData: OrderValueKey? = null
    private var listener: Listener? = null

    /**
     * Created lazily by getSubscription and reused afterwards. reloadArguments points it at the
     * new record.
     */
    private var subscription: ImpactOptionDetailSubscription? = null
    private lateinit var logic: BaseFragmentLogic

    /**
     * Every view field is assigned in bindViews. Touching a lateinit field before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var titleTV: TextView
    private lateinit var legsView: ImpactLegsView
    private lateinit var legListAdapter: LegListAdapter
    private lateinit var ivPercentileValueTV: TextView
    private lateinit var openInterestValueTV: TextView
    private lateinit var volumeTodayValueTV: TextView
    private lateinit var impliedVolatilityTV: TextView
    private lateinit var priceTV: TextView
    private lateinit var changePercentTV: TextView
    private lateinit var comboTotalPriceTV: TextView
    private lateinit var minInvestmentTV: TextView
    private lateinit var minInvestmentStampTV: TextView
    private lateinit var strategyMinInvestmentTV: TextView
    private lateinit var strategyMinInvestmentStamp: TextView

    private lateinit var greekView: ImpactOptionGreekView
    private lateinit var dividendView: ImpactOptionDetailDividendView
    private lateinit var addToWatchListIV: ImageView

    private lateinit var bottomOrderSection: View
    /**
     * Assigned only when the button opens a single-leg order, which means single-leg mode or a
     * multi-leg layout whose record has no legs. updateFromRecord keeps its enabled state in line
     * with the security type.
     */
    private var createOrderButton: View? = null
    /**
     * Kept so that a second bindViews pass can remove the previous global layout listener before
     * adding a new one, instead of stacking them.
     */
    private var bottomLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    // Colors of the buy/sell action in the title.
    private var sellColor: Int = 0
    /**
     * Resolved from theme attributes in bindViews, and 0 until then.
     */
    private var buyColor: Int = 0

    /**
     * Views are found on the inflated view passed to bindViews, not through this host method,
     * which returns null.
     */
    override fun findViewById(id: Int): View? = null

    override fun getFooter(): BaseFragmentLogic = logic

    override fun getFragment4(): Fragment = this

    /**
     * The key is the class name. When the fragment is attached, the activity's
     * subscriptionCallbacks are added, and the cast throws ClassCastException if that activity is
     * not a RequestCodeHost.
     */
    override fun createSubscriptionId(): BaseSubscription.SubscriptionKey {
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            val cb = (fragmentActivity as RequestCodeHost).subscriptionCallbacks
            return BaseSubscription.SubscriptionKey(ImpactOptionDetailBottomSheetFragment::class.java.name, cb)
        }
        return BaseSubscription.SubscriptionKey(ImpactOptionDetailBottomSheetFragment::class.java.name)
    }

    /**
     * Builds a quote item from the record's own conIdEx and security type and starts the order
     * activity with size, side, origin, account and web extras. Nothing happens unless the host
     * activity is a ContractDetailsHost.
     */
    fun openSingleLegOrder() {
        // A non-empty symbol argument wins; otherwise the record's symbol is used.
        val symbol = if (!this.symbol.isNullOrEmpty()) this.symbol else record.symbol()
        val secType: SecurityType = record.secTypeObj()
        val contract = ComboContract(record.conIdEx)
        val item = QuotePersistentItem.Builder(contract).setUnderlying(symbol).setSecType(secType.code).build()
        val data = ContractSelectedParcelable(item)

        val host = activity
        if (host is ContractDetailsHost) {
            // Only SELL maps to 'S', so a null mode sends 'B'.
            val side = if (legMode == ImpactOptionChainSubscription.Mode.SELL) 'S' else 'B'
            val orderClass = AppFacade.getAlertIntents().activityClass()
            val orderIntent = Intent(host, orderClass).apply {
                putExtra("atws.contractdetails.data", data)
                putExtra("atws.act.contractdetails.orderSize", singleLegSize.toDouble())
                putExtra("atws.act.contractdetails.orderSide", side)
                putExtra("atws.act.contractdetails.orderOrigin", orderOriginator)
                putExtra("atws.act.order.account.data", accountData)
                putExtra("atws.act.order.webDrivenExtras", webDrivenExtras)
            }
            // After the launch, dismissAndNotify closes the sheet and tells the listener to close
            // as well.
            RoRwSwitchLogic.startActivityForIntent(host, orderIntent, null)
            dismissAndNotify()
        }
    }

    /**
     * Unlike the single-leg path, this one sends the whole combo contract field as a BAG item,
     * with both underlying and symbol set to the resolved symbol.
     */
    fun openMultiLegOrder() {
        val symbol = if (!this.symbol.isNullOrEmpty()) this.symbol else record.symbol()
        val contract = this.conIdEx
        val item = QuotePersistentItem.Builder(contract)
                .setUnderlying(symbol)
                .setSecType(SecurityType.BAG.code)
                .setSymbol(symbol)
                .build()
        val data = ContractSelectedParcelable(item)

        val host = activity
        if (host is ContractDetailsHost) {
            val side = if (legMode == ImpactOptionChainSubscription.Mode.SELL) 'S' else 'B'
            // A rollover sends rolloverSize, so 3 becomes 3.0, and every other multi-leg order
            // sends 0.0.
            val size = if (rollOverOption) rolloverSize.toDouble() else 0.0
            val orderClass = AppFacade.getAlertIntents().activityClass()
            val orderIntent = Intent(host, orderClass)
                    .apply {
                        putExtra("atws.contractdetails.data", data)
                        putExtra("atws.act.contractdetails.orderSize", size)
                        putExtra("atws.act.contractdetails.orderSide", side)
                        putExtra("atws.act.contractdetails.orderOrigin", orderOriginator)
                        putExtra("atws.act.order.account.data", accountData)
                        putExtra("atws.act.order.webDrivenExtras", webDrivenExtras)
                    }
            RoRwSwitchLogic.startActivityForIntent(host, orderIntent, null)
            dismissAndNotify()
        }
    }

    override fun getHostActivity(): FragmentActivity? {
        return logic.hostActivity
    }

    /**
     * An existing subscription under the same key in SubscriptionMgr is reused before a new one is
     * built for the current record. createSubscriptionId is called again for each lookup.
     */
    override fun getSubscription(): BaseSubscription? {
        if (subscription == null) {
            subscription = SubscriptionMgr.getSubscription(createSubscriptionId()) as ImpactOptionDetailSubscription?
            if (subscription == null) {
                subscription = ImpactOptionDetailSubscription(createSubscriptionId(), record)
            }
        }
        return subscription
    }

    override fun getSubscriptionName(): String {
        return "ImpactOptionDetailBottomSheetFragment"
    }

    /**
     * logic must exist before readArguments, and requireArguments throws IllegalStateException
     * when the fragment has no arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logic = BaseFragmentLogic(this, fragmentState() as FragmentState)
        readArguments()
    }

    override fun onStop() {
        super.onStop()
        // Runs BaseFragmentLogic's onShowHook when the fragment stops.
        logic.onShowHook()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pauses the subscription whenever state is saved.
        logic.pauseSubscription()
    }

    override fun onResume() {
        super.onResume()
        // show and hide bracket the resumed period, so updates follow visibility.
        logic.show()
    }

    override fun onPause() {
        super.onPause()
        logic.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The subscription is detached only on destroy, after pause and save have already stopped
        // it.
        logic.detachSubscription()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Passing the saved state lets bindViews skip re-adding the performance fragment after
        // recreation.
        bindViews(view, savedInstanceState)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_option_details_bottom_sheet_fragment, container, false)
    }

    /**
     * Rereads the arguments and rebinds with a null state, so the performance fragment is
     * replaced. It then updates the subscription's record so that later updateFromRecord calls
     * match the new record. It needs a view and throws without one.
     */
    fun reloadArguments() {
        readArguments()
        val view = requireView()
        bindViews(view, null)
        (getSubscription() as ImpactOptionDetailSubscription?)?.record = record
    }

    fun updateArguments(newArgs: Bundle) {
        // Keys in newArgs overwrite existing ones, and absent keys keep their previous values.
        requireArguments().putAll(newArgs)
        reloadArguments()
    }

    /**
     * On API 33 and later this uses the typed getSerializable. Earlier versions use the untyped
     * call with a safe cast, so a value of the wrong type reads as null.
     */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    fun <T : Serializable> Bundle.getSerializableArg(key: String, clazz: Class<T>): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getSerializable(key, clazz)
        } else {
            getSerializable(key) as? T
        }
    }

    /**
     * Missing boolean and int keys read as false and 0 because those are the Bundle defaults. For
     * example, createSingleLegFragment never stores ARG_ROLLOVER_SIZE, so rolloverSize becomes 0
     * there.
     */
    fun readArguments() {
        val args = requireArguments()
        legMode = args.getSerializableArg("ARG_LEG_MODE", ImpactOptionChainSubscription.Mode::class.java)
        val conIdExStr = StringUtils.notNull(args.getString("ARG_CON_ID_EX"))
        conIdEx = ComboContract(conIdExStr)
        record = Control.getInstance().getRecord(conIdEx)
        symbol = args.getString("atws.activity.symbol")
        singleLegMode = args.getBoolean("ARG_SINGLE_LEG_MODE")
        // The sign is dropped, so -2 becomes 2, and side comes only from legMode.
        singleLegSize = Math.abs(args.getInt("ARG_SINGLE_LEG_SIZE"))
        rollOverOption = args.getBoolean("ARG_ROLL_OVER_OPTION")
        rolloverSize = args.getInt("ARG_ROLLOVER_SIZE")
        orderOriginator = StringUtils.notNull(args.getString("atws.act.contractdetails.orderOrigin"))
        singleSidedChain = orderOriginator == "SingleSidedOptionsChain"
        hideActionButtons = args.getBoolean("ARG_HIDE_ACTION_BUTTONS")
        // The following values may be null.
        accountData = args.getSerializableArg("atws.act.order.account.data", OrderValueKey::class.java)
        webDrivenExtras = args.getSerializableArg(
                "atws.act.order.webDrivenExtras",
                OrderStatePair::class.java
        )
    }

    /**
     * Wiring runs in this order: find views, fit the scroll area above the bottom section, leg
     * actions, leg list, the single- or multi-leg layout, order button state, add to strategy, the
     * performance fragment and the FAQ links. It can run again on the same view from
     * reloadArguments.
     */
    fun bindViews(view: View, savedInstanceState: Bundle?) {
        titleTV = view.findViewById(R.id.title)
        minInvestmentTV = view.findViewById(R.id.min_investment)
        minInvestmentStampTV = view.findViewById(R.id.min_investment_stamp)
        ivPercentileValueTV = view.findViewById(R.id.iv_percentile_value)
        volumeTodayValueTV = view.findViewById(R.id.volume_today_value)
        openInterestValueTV = view.findViewById(R.id.open_interest_value)
        impliedVolatilityTV = view.findViewById(R.id.implied_volatility_value)
        addToWatchListIV = view.findViewById(R.id.add_to_watchlist)
        greekView = view.findViewById(R.id.greek_section)
        dividendView = view.findViewById(R.id.dividend_section)
        legsView = view.requireViewById(R.id.legs)
        val bottomSection: View = view.requireViewById(R.id.bottom_order_section)
        // Keeps the scrolling content above the bottom order section.
        bottomLayoutListener?.let { bottomSection.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        // On each layout pass, the scrolling view's bottom margin is set to the bottom section's
        // height only when the two differ. For example, a 120 px section with a 0 margin sets 120,
        // and the next pass with 120 changes nothing, which avoids repeated layout requests.
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val height = bottomSection.height
            val scrollingView: View = view.requireViewById(R.id.scrolling_view)
            val params = scrollingView.layoutParams as ViewGroup.MarginLayoutParams
            if (height != params.bottomMargin) {
                params.bottomMargin = height
                scrollingView.layoutParams = params
            }
        }
        bottomLayoutListener = layoutListener
        bottomSection.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        bottomOrderSection = bottomSection
        strategyMinInvestmentTV = view.findViewById(R.id.min_investment_strategy_value)
        strategyMinInvestmentStamp = view.findViewById(R.id.min_investment_strategy_stamp)

        // Leg editing is hidden for rollovers, for chains other than the single-sided one, and
        // whenever action buttons are hidden.
        val hideLegActions = rollOverOption || !singleSidedChain || hideActionButtons
        val addAnotherLeg: View = view.findViewById(R.id.add_another_leg)
        val clearAllLegs: View = view.findViewById(R.id.clear_all_legs)
        if (hideLegActions) {
            addAnotherLeg.visibility = View.GONE
            clearAllLegs.visibility = View.GONE
            val clearAllLegDivider: View = view.findViewById(R.id.clear_all_leg_divider)
            clearAllLegDivider.visibility = View.GONE
        } else {
            // Adding another leg only closes the sheet. Clearing all legs notifies the listener
            // first and then dismisses.
            addAnotherLeg.setOnClickListener { dismiss() }
            clearAllLegs.setOnClickListener {
                listener?.onCloseRequested()
                dismiss()
            }
        }

        comboTotalPriceTV = view.findViewById(R.id.combo_total_price)
        priceTV = view.findViewById(R.id.price)
        changePercentTV = view.findViewById(R.id.change_percent)
        initAddToWatchlist()
        buyColor = BaseUIUtil.resolveColor(view, R.attr.impact_blue_or_accent)
        sellColor = BaseUIUtil.resolveColor(view, R.attr.impact_red)

        val legList: RecyclerView = view.findViewById(R.id.leg_list)
        // The adapter's callbacks read this.listener when they fire, so a listener set after
        // binding still receives them.
        legListAdapter = LegListAdapter(hideLegActions, createLegRemovedListener(), createLegSizeListener())
        legList.itemAnimator = null
        legList.adapter = legListAdapter
        // Starts from an empty list so that a rebind clears legs left from the previous arguments.
        legListAdapter.setLegs(emptyList())
        // The guard keeps repeated bindViews calls on the same RecyclerView from stacking divider
        // decorations.
        if (legList.itemDecorationCount < 1) {
            val decoration = DividerItemDecoration(legList.context, DividerItemDecoration.VERTICAL)
            AppCompatResources.getDrawable(view.context, R.drawable.impact_preference_list_divider)?.let {
                decoration.setDrawable(it)
            }
            legList.addItemDecoration(decoration)
        }

        val singleLegDivider: View = view.requireViewById(R.id.single_leg_divider)
        // Multi-leg layout, used for every fragment built through createArguments.
        if (!singleLegMode) {
            val multiLegContainer: View = view.requireViewById(R.id.multi_leg_container)
            multiLegContainer.visibility = View.VISIBLE
            singleLegDivider.visibility = View.GONE
            bottomOrderSection.visibility = if (!hideActionButtons) View.VISIBLE else View.GONE
            // A read-only legs view replaces the editable list, and the total price stays hidden.
            if (hideActionButtons) {
                legsView.visibility = View.VISIBLE
                val side = when (legMode) {
                    null, ImpactOptionChainSubscription.Mode.BUY -> 'B'
                    ImpactOptionChainSubscription.Mode.SELL -> 'S'
                }
                val tradeAction: TradeAction = TradeAction.get(side)
                legsView.bindLegs(record, tradeAction)
                comboTotalPriceTV.visibility = View.GONE
            } else {
                legsView.visibility = View.GONE
                val legs = ArrayList<LegListAdapter.LegItem>()
                // A record without legs gives one row with legMode and singleLegSize. Otherwise
                // each record leg is matched by conid against conIdEx, with side taken from the
                // ratio's sign and size from its absolute value. For example, ratio -2 gives SELL
                // with size 2, and legs that are not found are skipped.
                if (record.legs().isEmpty()) {
                    legs.add(LegListAdapter.LegItem(record, legMode!!, singleLegSize))
                } else {
                    for (legRecord in record.legs()) {
                        val leg = conIdEx.findLeg(legRecord.conid)
                        if (leg != null) {
                            val mode = if (leg.ratio < 0) ImpactOptionChainSubscription.Mode.SELL else ImpactOptionChainSubscription.Mode.BUY
                            legs.add(LegListAdapter.LegItem(legRecord, mode, Math.abs(leg.ratio)))
                        }
                    }
                }
                legListAdapter.setLegs(legs)
                val strategyCreateOrder: View = bottomOrderSection.requireViewById<View>(R.id.strategy_create_order).apply {
                    setOnClickListener {
                        // The leg check runs at click time, so the button follows the record as it
                        // stands then.
                        if (record.legs().isEmpty()) openSingleLegOrder() else openMultiLegOrder()
                    }
                }
                // Only the no-legs case becomes createOrderButton, so later enable and visibility
                // updates leave the combo button as it is.
                if (record.legs().isEmpty()) {
                    createOrderButton = strategyCreateOrder
                }
                // The total is shown only for two or more rows, and updateFromRecord fills it only
                // while it is visible.
                comboTotalPriceTV.visibility = if (legs.size > 1) View.VISIBLE else View.GONE
            }
        } else {
            // Single-leg layout: the header is shown, the bottom order section is hidden and the
            // in-content create_order button opens single-leg orders.
            val singleLegHeader: View = view.requireViewById(R.id.single_leg_header_container)
            singleLegHeader.visibility = View.VISIBLE
            singleLegDivider.visibility = View.VISIBLE
            bottomOrderSection.visibility = View.GONE
            val createOrder = view.requireViewById<View>(R.id.create_order)
            createOrder.setOnClickListener { openSingleLegOrder() }
            createOrderButton = createOrder
        }

        // Hidden when action buttons are hidden, and disabled while the record's security type is
        // null or unknown.
        createOrderButton?.let {
            it.visibility = if (!hideActionButtons) View.VISIBLE else View.GONE
            it.isEnabled = !SecurityType.isNullOrUnknown(record.secTypeObj())
        }

        // Looked up as nullable, so layouts without this view skip the action.
        val addToStrategy: View? = view.findViewById(R.id.add_to_strategy)
        if (addToStrategy != null) {
            addToStrategy.visibility = if (singleSidedChain && !hideActionButtons) View.VISIBLE else View.GONE
            addToStrategy.setOnClickListener {
                listener?.onAddToStrategy(conIdEx.toString())
                dismiss()
            }
        }

        // Runs on fresh binds, including every reloadArguments. Any fragment already under the tag
        // is removed first, so only one performance fragment is present.
        if (savedInstanceState == null) {
            val oldPerfFragment = childFragmentManager.findFragmentByTag("TAG_PERFORMANCE_DETAILS")
            if (oldPerfFragment != null) {
                childFragmentManager.beginTransaction().remove(oldPerfFragment).commit()
            }
            // Reads 0 when the key is absent, which falls through to the size rules below.
            val gardeNorSize = arguments?.getInt("impact.option.chain.perf.details.size") ?: 0
            val perfFragment = ImpactOptPerfDetailFragment()
            val side = if (legMode == ImpactOptionChainSubscription.Mode.SELL) 'S' else 'B'
            // An explicit size wins; otherwise single contracts use the leg size and combos one unit.
            val size = if (gardeNorSize != 0) {
                gardeNorSize
            } else if (!conIdEx.isCombo()) {
                singleLegSize
            } else {
                1
            }
            val webDriven = isWebDrivenOrder()
            val webDrivenConidEx = webDrivenExtras?.getValue()
            // Example: with a size argument of 0, a non-combo contract and singleLegSize 3, the
            // size is 3. OrderUtils.perfOrderSize then combines it with side and the web-driven
            // flag.
            val orderSize = OrderUtils.perfOrderSize(size, side, webDriven)
            // Web-driven orders chart the record found for the web extras' contract key, and the
            // non-null assertion throws if Control has no such record.
            val perfRecord = if (webDriven) Control.getInstance().findRecord(webDrivenConidEx) else record
            perfFragment.setRecordAndSize(perfRecord!!, orderSize)
            childFragmentManager.beginTransaction()
                    .add(R.id.opt_performance_container, perfFragment, "TAG_PERFORMANCE_DETAILS").commit()
        }

        // Each info sign opens its FAQ topic by key.
        LinksUtils2.bindFaqClick(view.findViewById<View>(R.id.perf_infoSign), "options_profit_probability_performance_graph")
        LinksUtils2.bindFaqClick(view.findViewById<View>(R.id.infoSign), "options_greeks")
    }

    fun initAddToWatchlist() {
        // Uses the same key choice as addPositionToWatchlist, so the icon state and the toggle
        // refer to one contract.
        val contractKey = if (isWebDrivenOrder()) {
            StringUtils.notNull(webDrivenExtras?.getValue())
        } else {
            conIdEx.toString()
        }

        // With no usable key the icon keeps its layout state and gets no click handler.
        if (contractKey.isBlank()) {
            logger().info(".initAddToWatchList Init failed. ConidEx is empty")
            return
        }

        val item = QuotePersistentItem(ComboContract(contractKey))

        // With the global trader setting on, the icon is always shown, and a click closes this
        // sheet and opens the multi-watchlist picker for this one item.
        if (AllowedFeatures.isGlobalTraderSettingEnabled()) {
            addToWatchListIV.visibility = View.VISIBLE
            addToWatchListIV.setImageResource(R.drawable.ic_watchlist_add)
            addToWatchListIV.setOnClickListener {
                dismiss()
                AddToWatchlistsBottomSheetDialogFragment.show(listOf(item), parentFragmentManager)
            }
        } else {
            // Otherwise only the first watchlist is used, and only when it is writable and of type
            // WATCHLIST. The icon is shown as checked or addable from current membership, and a
            // null item list leaves the icon untouched.
            val watchlist = firstWatchlist()

            if (isWatchlistEligible(watchlist) && watchlist != null) {
                val persistentItems = watchlist.items()
                if (persistentItems != null) {
                    val isExistInWatchlist = CommonUtils2.isCollectionNotEmpty(persistentItems) && ActiveSession.containsQuote(item, persistentItems)
                    addToWatchListIV.setImageResource(if (isExistInWatchlist) R.drawable.ic_select_checked else R.drawable.ic_select_add)
                    addToWatchListIV.setOnClickListener { onWatchlistIconClicked() }
                    addToWatchListIV.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Returns null when there is no persistent store or it has no watchlists. The non-null
     * assertion throws if the store returns null.
     */
    private fun firstWatchlist(): LocalWatchlist? {
        val storage = ActiveSession.getPersistentStore()
        if (storage != null) {
            val watchlists = storage.watchlists()!!
            if (watchlists.isNotEmpty()) {
                return watchlists[0]
            }
        }
        return null
    }

    private fun isWatchlistEligible(watchlist: LocalWatchlist?): Boolean {
        return watchlist != null && !watchlist.isReadOnly() && watchlist.pageType() == QuotePageType.WATCHLIST
    }

    /**
     * Eligibility is checked again at click time. Cloud watchlists are synced first and toggled in
     * the success callback, local ones are toggled at once, and a sync error shows a message.
     */
    private fun onWatchlistIconClicked() {
        val watchlist = firstWatchlist() ?: return
        if (isWatchlistEligible(watchlist)) {
            val callback = object : StringCallback {
                override fun onError2(reason: String) {
                    showMessage(StringResources.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST))
                    logger().info("callback fail reason=$reason")
                }

                override fun onResult(result: Any?) {
                    toggleWatchlistItem(watchlist)
                }
            }
            if (watchlist.isCloudWatchlist()) {
                WatchlistToCcpStorageMgr.syncWatchlist(watchlist.id(), callback, false)
            } else {
                callback.onResult(null)
            }
        }
    }

    /**
     * Saves the resolved watchlist, and only after that save completes are the item toggled and
     * the icon refreshed.
     */
    private fun toggleWatchlistItem(watchlist: LocalWatchlist) {
        val watchlists = listOf(ActiveSession.resolveWatchlist(watchlist))
        WatchlistToCcpStorageMgr.saveWatchlists(watchlists) { onWatchlistPositionsUpdated(watchlists, this) }
    }

    /**
     * DEBIT uses the sell container colours and every other tip uses CREDIT with the buy container
     * colours.
     */
    fun applyDebitCreditTip(view: TextView, debitCreditTip: DebitCreditTip) {
        if (debitCreditTip == DebitCreditTip.DEBIT) {
            view.text = StringResources.getString(R.string.DEBIT)
            view.setTextColor(BaseUIUtil.getThemeColorStateList(view.context, R.attr.colorOnSellContainer))
            view.backgroundTintList = BaseUIUtil.getThemeColorStateList(view.context, R.attr.colorSellContainer)
        } else {
            view.text = StringResources.getString(R.string.CREDIT)
            view.setTextColor(BaseUIUtil.getThemeColorStateList(view.context, R.attr.colorOnBuyContainer))
            view.backgroundTintList = BaseUIUtil.getThemeColorStateList(view.context, R.attr.colorBuyContainer)
        }
    }

    /**
     * Rollovers return the plain rollover summary. Otherwise the action word for BUY or SELL is
     * prefixed and coloured, and the rest comes from the web extras' name or, if that is empty,
     * the contract description. If the action word has 3 characters, the colour span covers
     * indices 0 to 2 only.
     */
    private fun buildSummaryText(): CharSequence? {
        if (rollOverOption) {
            return StringResources.getString(R.string.ROLLOVER_SUMMARY)
        }
        val color: Int
        val action: String?
        when (legMode) {
            ImpactOptionChainSubscription.Mode.BUY -> {
                color = buyColor
                action = StringResources.getString(R.string.BUY)
            }
            ImpactOptionChainSubscription.Mode.SELL -> {
                color = sellColor
                action = StringResources.getString(R.string.SELL)
            }
            else -> {
                color = 0
                action = null
            }
        }
        var text: CharSequence? = webDrivenExtras?.name
        if (!StringUtils.isNotEmpty(text)) {
            text = record.contractDescription()
        }
        if (action != null) {
            val summary = SpannableString("$action ${text ?: ""}")
            summary.setSpan(ForegroundColorSpan(color), 0, action.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            return summary
        }
        // With a null mode there is no action word, so the description is returned uncoloured.
        return text
    }

    /**
     * Records other than this.record are ignored, so updates for leg or other records fall to
     * updateLegRecord instead.
     */
    fun updateFromRecord(record: Record) {
        if (this.record == record) {
            createOrderButton?.isEnabled = !SecurityType.isNullOrUnknown(this.record.secTypeObj())

            greekView.bind(this.record)
            val comboPrice = this.record.comboPrice()
            val comboPriceValue = comboPrice?.toDoubleOrNull()
            // The total is written only when the row is visible and comboPrice parses as a double,
            // otherwise the previous text stays.
            if (comboTotalPriceTV.visibility == View.VISIBLE && comboPrice != null && comboPrice.isNotEmpty() && comboPriceValue != null) {
                val formattedDisplayPrice = NumberUtils.formatDefault(comboPriceValue)
                val formattedPrice: String = OrderDisplayUtil.combineValueAndCurrency(formattedDisplayPrice, this.record.currency())
                comboTotalPriceTV.text = StringResources.formatString(R.string.TOTAL_PRICE, formattedPrice)
            }

            openInterestValueTV.text = this.record.openInterest()
            volumeTodayValueTV.text = this.record.volumeToday()
            impliedVolatilityTV.text = this.record.impliedVolatility()
            priceTV.text = OrderDisplayUtil.combineValueAndCurrency(this.record.lastPrice(), this.record.currency())
            val changePercent = record.changePercent()
            if (StringUtils.isNotEmpty(changePercent)) {
                var formattedPercentage: String = changePercent!!
                // A value starting with a digit gains a plus sign, so "1.25%" becomes "+1.25%",
                // while "-0.5%" is unchanged. The whole text is then coloured negative or
                // positive.
                if (Character.isDigit(formattedPercentage.first())) {
                    formattedPercentage = "+$formattedPercentage"
                }
                val text = SpannableString("$formattedPercentage ${StringResources.getString(R.string.TODAY_LOWERCASE)}")
                val color = if (BaseUIUtil.isNegativeValue(formattedPercentage)) {
                    BaseUIUtil.getThemeColor(context, R.attr.negative)
                } else {
                    BaseUIUtil.getThemeColor(context, R.attr.positive)
                }
                text.setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                changePercentTV.text = BaseUIUtil.forceLTRTextDirection(text)
            }

            titleTV.text = buildSummaryText()

            // The minimum investment is the multiplier times comboPrice for BUY and times
            // sellPrice for any other mode. For example, multiplier 100 and price 1.5 give 150.0.
            // The rows are hidden when CommonUtils2.isZeroOrMaxLong accepts the multiplier or the
            // price does not parse.
            val multiplier = NumberUtils.toLong(StringUtils.notNull(this.record.multiplier()))
            val priceStr = if (legMode == ImpactOptionChainSubscription.Mode.BUY) this.record.comboPrice() else this.record.sellPrice()
            val cost = NumberUtils.toDouble(StringUtils.notNull(priceStr))
            if (!CommonUtils2.isZeroOrMaxLong(multiplier) && cost != null) {
                try {
                    val minInvestmentDouble = multiplier * cost
                    val minInvestmentStr = NumberUtils.formatDefault(minInvestmentDouble)
                    val minInvestmentStrWrapped: CharSequence = BaseUIUtil.forceLTRTextDirection(
                        OrderDisplayUtil.combineValueAndCurrency(minInvestmentStr, this.record.currency())
                    )
                    val minInvestment = StringResources.getString(R.string.MIN_INVESTMENT)
                    val spannableString = SpannableString("$minInvestment $minInvestmentStrWrapped")
                    // Bold starts right after the label, so it covers the space and the amount.
                    spannableString.setSpan(StyleSpan(Typeface.BOLD), minInvestment.length, spannableString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    minInvestmentStampTV.visibility = View.VISIBLE
                    // The single-leg stamp comes from BaseUIUtil for the side and amount. The
                    // strategy stamp depends only on the sign, so -75 shows CREDIT and 0 or more
                    // shows DEBIT.
                    val debitCreditTip = BaseUIUtil.getDebitCreditTip(if (legMode == ImpactOptionChainSubscription.Mode.BUY) 'B' else 'S', minInvestmentDouble)
                    applyDebitCreditTip(minInvestmentStampTV, debitCreditTip!!)
                    minInvestmentTV.visibility = View.VISIBLE
                    minInvestmentTV.text = spannableString
                    strategyMinInvestmentStamp.visibility = View.VISIBLE
                    applyDebitCreditTip(
                        strategyMinInvestmentStamp,
                        if (minInvestmentDouble < 0) DebitCreditTip.CREDIT else DebitCreditTip.DEBIT
                    )
                    strategyMinInvestmentTV.visibility = View.VISIBLE
                    strategyMinInvestmentTV.text = minInvestmentStrWrapped
                } catch (e: NumberFormatException) {
                    logger().error("ImpactOptionDetailBottomSheetFragment.updateFromRecordUi can't parse string to double. multiplier: $multiplier price: $cost", e)
                }
            } else {
                // The single-leg rows collapse, while the strategy rows turn INVISIBLE and keep
                // their space in the bottom section.
                minInvestmentStampTV.visibility = View.GONE
                minInvestmentTV.visibility = View.GONE

                strategyMinInvestmentStamp.visibility = View.INVISIBLE
                strategyMinInvestmentTV.visibility = View.INVISIBLE
            }
        }
    }

    fun updateLegRecord(record: Record) {
        // Leg rows are refreshed by the adapter, which matches the record to its leg.
        legListAdapter.notifyLegChanged(record)
    }

    override fun onDialogAction(dialogResultCode: Int, dialog: Dialog?, bundle: Bundle?): Boolean {
        // This fragment consumes no dialog results.
        return false
    }

    /**
     * False whenever there are no web extras.
     */
    private fun isWebDrivenOrder(): Boolean = webDrivenExtras?.booleanValue ?: false

    private fun showMessage(message: String) {
        // The message is shown inside this fragment's root view.
        UiUtil.showMessage(view as ViewGroup?, message)
    }

    private fun onWatchlistPositionsUpdated(positions: List<LocalWatchlist?>, fragment: ImpactOptionDetailBottomSheetFragment) {
        // The save completion may arrive off the UI thread, so the follow-up is posted to it.
        BaseUIUtil.runOnUiThread { updateWatchlistState(positions, fragment) }
    }

    /**
     * Null entries are dropped after resolving. Only the first watchlist is toggled, and the icon
     * updates after the store reports it is loaded, and only when a change happened.
     */
    private fun updateWatchlistState(positions: List<LocalWatchlist?>, fragment: ImpactOptionDetailBottomSheetFragment) {
        val preparedPositions = positions.mapNotNull { ActiveSession.resolveWatchlist(it) }
        if (preparedPositions.isNotEmpty()) {
            val positionsState = fragment.addPositionToWatchlist(preparedPositions[0])
            if (positionsState != null) {
                ActiveSession.getPersistentStore()?.afterLoaded {
                    onWatchlistStateChanged(fragment, positionsState)
                }
            }
        }
    }

    private fun onWatchlistStateChanged(fragment: ImpactOptionDetailBottomSheetFragment, positionsState: Boolean) {
        BaseUIUtil.runOnUiThread {
            applyWatchlistIcon(fragment, positionsState)
        }
    }

    private fun applyWatchlistIcon(fragment: ImpactOptionDetailBottomSheetFragment, positionsState: Boolean) {
        fragment.addToWatchListIV.setImageResource(
            if (positionsState) R.drawable.ic_select_checked
            else R.drawable.ic_select_add
        )
    }

    /**
     * Builds the item from the same key as initAddToWatchlist. On a change it marks the current
     * watchlist subscription's selection as pending and shows an added or removed message;
     * otherwise it shows the error message.
     */
    fun addPositionToWatchlist(position: LocalWatchlist?): Boolean? { //true if it was added to watchlist, false if removed from watchlist, null if no operation happened
        val contractKey = if (isWebDrivenOrder()) StringUtils.notNull(webDrivenExtras?.getValue()) else conIdEx.toString()
        val item = QuotePersistentItem(ComboContract(contractKey))
        val stateChanged = ActiveSession.addItem(item, position)
        if (stateChanged != null) {
            val rootContainerSubscription = SubscriptionMgr.rootContainerSubscription
            val watchlistSubscription = SubscriptionMgr.getSubscription(SubscriptionMgr.currentWatchlistKey().withParent(rootContainerSubscription)) as QuotesSubscription?
            watchlistSubscription?.setSelectionPending(true)

            val rootContainerMessage = StringResources.getString(if (stateChanged) R.string.IMPACT_ADDED_TO_WATCHLIST else R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST)
            showMessage(rootContainerMessage)
        } else {
            val errorMessage = StringResources.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST)
            showMessage(errorMessage)
        }
        return stateChanged
    }

    fun createLegSizeListener(): (legConidEx: ComboContract, size: Int) -> Unit {
        // The lambda reads listener when it is invoked and converts the leg contract to its string
        // form.
        return { legConidEx, size -> listener?.onLegSizeChanged(legConidEx.toString(), size) }
    }

    fun createLegRemovedListener(): (removedLegConidEx: String) -> Unit {
        return { removedLegConidEx -> listener?.onLegRemoved(removedLegConidEx) }
    }

    /**
     * Fills the IV percentile text and the dividend section for the given record, with no equality
     * check.
     */
    fun updateDividendSection(record: Record) {
        ivPercentileValueTV.text = record.percentile()
        dividendView.bind(record)
    }

    fun dismissAndNotify() {
        // The sheet is dismissed before the listener hears onCloseRequested.
        dismiss()
        listener?.onCloseRequested()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Callbacks to the host screen. onLegSizeChanged's second argument receives the leg size from
     * the adapter's size callback.
     */
    interface Listener {
        fun onLegRemoved(legConidEx: String)
        fun onCloseRequested()
        fun onLegSizeChanged(legConidEx: String, optionPrice: Int)
        fun onAddToStrategy(conIdEx: String)
    }

    /**
     * Every factory stores the same argument keys that readArguments reads, so a key renamed on
     * one side must be renamed on the other.
     */
    companion object {
        fun createArguments(
                mode: ImpactOptionChainSubscription.Mode? = null,
                conIdEx: String,
                orderOriginator: String,
                hideActionButtons: Boolean = false,
                gardeNorSize: Int = 0,
                accountData: OrderValueKey? = null,
                webDrivenExtras: OrderStatePair? = null,
                isRollover: Boolean = false,
                rolloverSize: Int = 1,
                optionSize: Int = 1): Bundle {
            return Bundle().apply {
                putString("ARG_CON_ID_EX", conIdEx)
                putSerializable("ARG_LEG_MODE", mode)
                // Always false here, so these arguments always give the multi-leg layout.
                putBoolean("ARG_SINGLE_LEG_MODE", false)
                putBoolean("ARG_ROLL_OVER_OPTION", isRollover)
                putInt("ARG_ROLLOVER_SIZE", rolloverSize)
                putInt("ARG_SINGLE_LEG_SIZE", optionSize)
                putString("atws.act.contractdetails.orderOrigin", orderOriginator)
                putBoolean("ARG_HIDE_ACTION_BUTTONS", hideActionButtons)
                putInt("impact.option.chain.perf.details.size", gardeNorSize)
                putSerializable("atws.act.order.account.data", accountData)
                putSerializable("atws.act.order.webDrivenExtras", webDrivenExtras)
            }
        }

        @JvmStatic
        fun newBuilder(conIdEx: String, side: TradeAction, orderOriginator: String): Builder {
            return Builder(conIdEx, side, orderOriginator)
        }

        /**
         * Picks the layout from the parsed contract: any legs give the multi-leg fragment, and
         * none give the single-leg one. A sell side maps to SELL and every other side to BUY, and
         * the symbol is left null so the record's symbol is used.
         */
        fun newInstance(
                conIdEx: String,
                side: TradeAction,
                orderOriginator: String,
                accountData: OrderValueKey?,
                webDrivenExtras: OrderStatePair?,
                hideActionButtons: Boolean,
                gardeNorSize: Int): ImpactOptionDetailBottomSheetFragment {
            val conId = ComboContract(conIdEx)
            val isMultiLeg = !conId.legs().isEmpty()
            val legsMode = if (side.isSell()) ImpactOptionChainSubscription.Mode.SELL else ImpactOptionChainSubscription.Mode.BUY
            return if (isMultiLeg) {
                createMultiLegFragment(legsMode, conIdEx, orderOriginator, hideActionButtons, gardeNorSize, accountData, webDrivenExtras)
            } else {
                createSingleLegFragment(legsMode, conIdEx, null, orderOriginator, hideActionButtons, gardeNorSize, accountData, webDrivenExtras)
            }
        }

        /**
         * Fixes the leg size at 1 and stores no rollover keys, so readArguments sees rollover as
         * false.
         */
        fun createSingleLegFragment(
                mode: ImpactOptionChainSubscription.Mode,
                conIdEx: String,
                symbol: String?,
                orderOriginator: String,
                hideActionButtons: Boolean = false,
                gardeNorSize: Int = 0,
                accountData: OrderValueKey? = null,
                webDrivenExtras: OrderStatePair? = null): ImpactOptionDetailBottomSheetFragment {
            return ImpactOptionDetailBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("ARG_LEG_MODE", mode)
                    putString("ARG_CON_ID_EX", conIdEx)
                    putString("atws.activity.symbol", symbol)
                    putBoolean("ARG_SINGLE_LEG_MODE", true)
                    putInt("ARG_SINGLE_LEG_SIZE", 1)
                    putString("atws.act.contractdetails.orderOrigin", orderOriginator)
                    putBoolean("ARG_HIDE_ACTION_BUTTONS", hideActionButtons)
                    putInt("impact.option.chain.perf.details.size", gardeNorSize)
                    putSerializable("atws.act.order.account.data", accountData)
                    putSerializable("atws.act.order.webDrivenExtras", webDrivenExtras)
                }
            }
        }

        /**
         * Its parameter order ends with optionSize and then rolloverSize, unlike createArguments,
         * and the call below passes them in createArguments' order.
         */
        fun createMultiLegFragment(
                mode: ImpactOptionChainSubscription.Mode? = null,
                conIdEx: String,
                orderOriginator: String,
                hideActionButtons: Boolean = false,
                gardeNorSize: Int = 0,
                accountData: OrderValueKey? = null,
                webDrivenExtras: OrderStatePair? = null,
                isRollover: Boolean = false,
                optionSize: Int = 1,
                rolloverSize: Int = 1): ImpactOptionDetailBottomSheetFragment {
            return ImpactOptionDetailBottomSheetFragment().apply {
                arguments = createArguments(mode, conIdEx, orderOriginator, hideActionButtons, gardeNorSize, accountData, webDrivenExtras, isRollover, rolloverSize, optionSize)
            }
        }

        /**
         * Collects optional settings with the same defaults as the factories, and build delegates
         * to newInstance, so the contract decides single- or multi-leg layout.
         */
        class Builder(
                private val conIdEx: String,
                private val side: TradeAction,
                private val orderOriginator: String) {
            private var hideActionButtons: Boolean = false
            private var gardeNorSize: Int = 0
            private var accountData: OrderValueKey? = null
            private var webDrivenExtras: OrderStatePair? = null

            fun setHideActionButtons(hideActionButtons: Boolean): Builder {
                this.hideActionButtons = hideActionButtons
                return this
            }

            fun setGardeNorSize(gardeNorSize: Int): Builder {
                this.gardeNorSize = gardeNorSize
                return this
            }

            fun setAccountData(accountData: OrderValueKey?): Builder {
                this.accountData = accountData
                return this
            }

            fun setWebDrivenExtras(webDrivenExtras: OrderStatePair?): Builder {
                this.webDrivenExtras = webDrivenExtras
                return this
            }

            fun build(): ImpactOptionDetailBottomSheetFragment {
                return newInstance(conIdEx, side, orderOriginator, accountData, webDrivenExtras, hideActionButtons, gardeNorSize)
            }
        }
    }
}
