/*
 * Shows the portfolio totals ribbon: it inflates a compact or tablet-landscape layout, binds the
 * views, then redraws them from each view state that the subscription emits while the view is
 * started. The subscription holds the expanded and drop-down state. Taps on the collapsed panel
 * and a manage-items broadcast go back to it, and it answers with a new state. That state either
 * fills the fixed portrait metrics or feeds a horizontal grid RecyclerView through the adapter.
 * onViewReady must bind the views and create the adapter before state collection starts, because
 * updateRibbon touches the lateinit fields.
 */
package atws.activity.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.portfolio.PortfolioTotalsManager
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.ComplianceAnnotationUtil
import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import utils.OrderUiUtils
import utils.TwsLocalBroadcastObserver

internal class PortfolioRibbonFragment : BaseFragment<PortfolioRibbonSubscription>() {

    // --- Views
    private var fohContainer: ViewGroup? = null
    private var fohDetailsIcon: ImageView? = null
    private var fohText: TextView? = null
    private var portraitAndNotTabletContainer: ViewGroup? = null
    private var collapsedPanel: ViewGroup? = null
    private var nlvContainer: ViewGroup? = null
    private var nlvText: TextView? = null
    private var nlvDetailsIcon: ImageView? = null
    private var dailyPnlText: TextView? = null
    private var unrealizedText: TextView? = null
    private var realizedText: TextView? = null
    private var dropDownArrow: ImageView? = null
    /**
     * Set in bindViews. It must be assigned before updateRibbon runs, since that method reads its
     * layout manager and visibility without a null check.
     */
    private lateinit var rvRibbon: RecyclerView

    // --- Non-view properties
    private lateinit var dropDownAdapter: PortfolioRibbonAdapter

    /**
     * Nothing is set up at creation time; all wiring waits for onViewReady because it needs the
     * inflated view.
     */
    override fun onCreateGuarded2(savedInstanceState: Bundle?) = Unit

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A compact layout takes portfolio_ribbon; any other layout takes the tablet landscape
        // variant. onViewReady checks the same condition to decide on the touch handling.
        val layoutRes = if (OrderUiUtils.isCompactLayout(inflater.context)) R.layout.portfolio_ribbon else R.layout.portfolio_ribbon_tablet_landscape
        return inflater.inflate(layoutRes, container, false)
    }

    private fun bindViews(view: View) {
        fohContainer = view.findViewById(R.id.fohContainer)
        fohText = view.findViewById(R.id.tvFohValue)
        fohDetailsIcon = view.findViewById(R.id.ivFohDetails)
        portraitAndNotTabletContainer = view.findViewById(R.id.portraitAndNotTabletContainer)
        collapsedPanel = view.findViewById(R.id.collapsedPanel)
        nlvContainer = view.findViewById(R.id.nlvContainer)
        nlvText = view.findViewById(R.id.tvNLV)
        nlvDetailsIcon = view.findViewById(R.id.ivNLVDetails)
        dailyPnlText = view.findViewById(R.id.tvDailyPnlAndPerc)
        unrealizedText = view.findViewById(R.id.tvUnrealizedValue)
        realizedText = view.findViewById(R.id.tvRealizedValue)
        dropDownArrow = view.findViewById(R.id.ivDropDownArrow)
        rvRibbon = view.findViewById(R.id.rvDropDown)
    }

    override fun getSubscriptionName() = "PortfolioRibbonFragment"

    /**
     * The order matters here: views are bound, then the adapter is created, then state is
     * collected. If collection started earlier, updateRibbon would hit an uninitialized
     * dropDownAdapter.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        bindViews(view)
        // Without a context the method stops after binding views, so no adapter, state collection
        // or listeners are set up.
        val ctx = context ?: return
        val isCompactLayout = OrderUiUtils.isCompactLayout(ctx)
        // The subscription starts expanded exactly when the layout is compact.
        getOrCreateSubscription().setExpanded(isCompactLayout)
        dropDownAdapter = PortfolioRibbonAdapter(ctx, getOrCreateSubscription())
        rvRibbon.adapter = dropDownAdapter
        // With no item animator, each submitted list replaces the rows without the default change
        // animations.
        rvRibbon.itemAnimator = null
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection restarts each time the view reaches STARTED and is cancelled when it
            // stops, so the views are never updated while the fragment is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().state.collectLatest { updateRibbon(it) }
            }
        }
        // reload the metrics order once the ribbon's managed items were saved
        viewLifecycleOwner.lifecycle.addObserver(TwsLocalBroadcastObserver(listOf("atws.MANAGE_ITEMS_SAVED")) { _, intent ->
            if (intent?.getString("atws.MANAGE_ITEMS_SAVED_STORAGE_KEY") == "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY") {
                // Only a save carrying this ribbon's storage key triggers a reload; saves from
                // other managed lists are ignored.
                getOrCreateSubscription().reloadOrdering()
            }
        })

        if (isCompactLayout) {
            // The listener returns true for every event, so the panel consumes the whole gesture
            // and toggles only once per tap, on ACTION_UP.
            collapsedPanel?.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    getOrCreateSubscription().toggleExpanded()
                }
                true
            }
            portraitAndNotTabletContainer?.setOnClickListener {
                getOrCreateSubscription().toggleExpanded()
            }
        }
        // In the non-compact layout the list always starts at its first element.
        if (!isCompactLayout) {
            rvRibbon.scrollToPosition(0)
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) = PortfolioRibbonSubscription(key)

    /**
     * A non-null event field in the state is acknowledged through the matching clear call on the
     * subscription. The fragment then reacts to it once: a broadcast and arrow animation for a
     * toggle, a scroll for a reorder.
     */
    private fun updateRibbon(state: PortfolioRibbonViewState) {
        if (state.ribbonVisibilityChangedEvent != null) {
            getOrCreateSubscription().clearPendingAlert()
        }

        // Example: on a portrait phone with the list closed the grid is GONE. In tablet landscape
        // it is always VISIBLE, whatever the drop-down flag says.
        val showDropDownList = state.isDropDownListOpened || !state.isPortraitAndNotTablet
        rvRibbon.visibility = if (showDropDownList) View.VISIBLE else View.GONE
        // The whole ribbon is hidden unless PortfolioTotalsManager.isVisible is exactly true, so
        // null also hides it.
        view?.visibility = if (PortfolioTotalsManager.isVisible == true) View.VISIBLE else View.GONE
        var withAnimation = false
        if (state.isPortraitAndNotTablet) {
            if (state.toggleDropDownEvent != null) {
                TwsLocalBroadcastObserver.broadcastWithParams("atws.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED")
                getOrCreateSubscription().clearPendingSnack()
                withAnimation = true
            }
            dropDownArrow?.let { arrowView ->
                val newRotation = if (state.isDropDownListOpened) 180f else 0f
                // The arrow is rotated only when its angle differs from the target. It animates
                // only for a toggle event; otherwise the angle is set directly, so a re-emitted
                // state does not replay the animation.
                if (arrowView.rotation != newRotation) {
                    if (withAnimation) arrowView.animate().rotation(-newRotation)
                    else arrowView.rotation = newRotation
                }
            }

            // A missing key gives null, which hides the whole funds-on-hold section.
            val fohFullDisplayData = state.staticPortraitElementMap[PortfolioRibbonData.FUNDS_ON_HOLD.id] as RibbonElement?
            updateFohSection(fohFullDisplayData)

            updateMetrics(
                state.staticPortraitElementMap[PortfolioRibbonData.NET_LIQUIDATION.id] as RibbonElement?,
                state.staticPortraitElementMap[PortfolioRibbonData.DAILY_PNL.id] as RibbonElement?,
                state.staticPortraitElementMap[PortfolioRibbonData.DAILY_PNL_PCT.id] as RibbonElement?,
                state.staticPortraitElementMap[PortfolioRibbonData.UNREALIZED_PNL.id] as RibbonElement?,
                state.staticPortraitElementMap[PortfolioRibbonData.REALIZED_PNL.id] as RibbonElement?
            )
        }

        val newElements = if (state.isPortraitAndNotTablet) state.portraitDropDownList else state.landScapeTabletList
        // The size is compared with the adapter's list before submitList replaces it.
        val sizeChanged = newElements.size != dropDownAdapter.currentList.size
        // This reassignment drops the earlier toggle flag, so from here on only a size change over
        // a non-empty old list or a reorder event causes the scroll. The first fill never scrolls.
        val animateGridChange = sizeChanged &&
                dropDownAdapter.currentList.isNotEmpty()
        withAnimation = animateGridChange
        if (state.ribbonElementsReorderedEvent != null) {
            getOrCreateSubscription().clearPendingDialog()
            withAnimation = true
        }

        // The grid is rebuilt when there is none yet or when the portrait element count changes.
        // Example: 6 portrait elements give 2 horizontal rows, 3 give 1, and landscape always gets
        // 1.
        if (rvRibbon.layoutManager == null || (state.isPortraitAndNotTablet && sizeChanged)) {
            rvRibbon.layoutManager = GridLayoutManager(
                context,
                if (state.isPortraitAndNotTablet && newElements.size > 4)
                    2 else 1,
                RecyclerView.HORIZONTAL,
                false
            )
        }
        dropDownAdapter.submitList(newElements)
        if (withAnimation) {
            rvRibbon.smoothScrollToPosition(0)
        }
    }

    /**
     * A null element leaves the previous text and colour of its view untouched. The daily P&L
     * line, however, is always rebuilt from whatever values are present.
     */
    private fun updateMetrics(
        nlvElement: RibbonElement?,
        dailyElement: RibbonElement?,
        dailyPercElement: RibbonElement?,
        unrealizedElement: RibbonElement?,
        realizedElement: RibbonElement?
    ) {
        val ctx = context ?: return
        nlvElement?.let {
            nlvText?.text = it.value
            OrderUiUtils.bindAccountButton(nlvDetailsIcon, nlvContainer, it.accountAnnotateData)
        }
        dailyPnlText?.apply {
            text = OrderUiUtils.buildPriceSpan(ctx, dailyElement?.value, dailyPercElement?.value)
        }
        unrealizedText?.apply {
            unrealizedElement?.let {
                text = it.value
                // The text colour is derived from the value string itself by
                // BaseUIUtil.getColorByString.
                setTextColor(BaseUIUtil.getColorByString(it.value, ctx))
            }
        }
        realizedText?.apply {
            realizedElement?.let {
                text = it.value
                setTextColor(BaseUIUtil.getColorByString(it.value, ctx))
            }
        }
    }

    /**
     * The container is shown only when the element exists. The same icon view is passed as both
     * views to the compliance annotation binder.
     */
    private fun updateFohSection(fohElement: RibbonElement?) {
        fohContainer?.visibility = if (fohElement != null) View.VISIBLE else View.GONE
        if (fohElement != null) {
            fohText?.text = fohElement.value
            fohDetailsIcon?.let {
                ComplianceAnnotationUtil.bind(fohElement.accountAnnotateData, it, it, "Portfolio", null)
            }
        }
    }

    companion object
}
