/*
 * Builds the navigation drawer list. It maps each NavMenuItem type to a view holder; the holders
 * bind their item and send clicks either to a NavMenuListener set through setListener2 or to the
 * drawer's navigate methods. Holders register themselves in three shared collections (bindables,
 * refreshables and releasables), so the owner can call rebindAll, refreshAll and releaseAll
 * without knowing which rows exist. Expanded rows host a nested three-column grid of tertiary
 * items, and link-backed expanded rows fill that grid from a LinksNavMenuLogic helper plus the
 * menu item map. A lazily created, retained BitmapFragment is shared with debit card rows, and web
 * app rows attach a fragment only once they are on screen while the drawer is visible.
 */
package atws.activity.navmenu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.account.AccountActivity
import atws.activity.account.AccountFragment
import atws.activity.base.ActivityCollapser
import atws.activity.base.BaseActivity
import atws.activity.base.DebugMenuActions
import atws.activity.lorvavia.debitcard.BitmapFragment
import atws.activity.lorvavia.debitcard.CardListAdapter
import atws.activity.main.UiPoster
import atws.activity.navmenu.accountmenu.AccountMenuNavItem
import atws.activity.transfers.TransfersPageActivity
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.ads.AdsFragment
import atws.app.R
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.account.oe2.Oe2AccountSection
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.links.LinksHost
import atws.shared.app.HsbcFeatureManager
import atws.shared.fyi.TwsNotificationButton
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.CheckableImageView
import atws.shared.ui.ComplianceAnnotationUtil
import atws.shared.ui.ExpandableItemAdapter
import atws.shared.ui.ListItemAdapter.ItemViewHolder
import atws.shared.ui.SelectableAdapter
import atws.shared.ui.component.AccountChoicerPanel
import atws.shared.ui.component.LinkTextView
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.util.BaseUIUtil
import atws.util.UiUtil
import app.buildinfo.AppBuildConfig
import control.AllowedFeatures
import control.AppType
import control.Control
import factory.ActivityFactory
import kotlin.math.roundToInt
import resources.StringResources
import links.LinkType
import app.impact.menu.AccountSummaryItem as ImpactNavigationAccountSummaryItem
import app.impact.menu.BasicMenuItem as NavMenuBasicItem
import app.attrs.Client
import app.strings.LocalizedStrings
import app.logging.StringUtils
import utils.AccessUtils
import utils.CommonUtils2
import utils.ThresholdCounter

/**
 * Drawer list adapter bound to one activity and its drawer; every holder it creates inflates from
 * the given inflater and reaches back to these three values.
 */
class NavMenuItemsAdapter(
    private val inflater: LayoutInflater,
    private val activity: BaseActivity,
    private val navDrawer: BaseNavMenu,
) : ExpandableItemAdapter(true) {

    companion object

    /** The drawer and the activity of this menu, as the drawer-switch animation reads them. */
    val navigationDrawer: BaseNavMenu
        get() = navDrawer
    /**
     * The nullable property type still always returns the constructor's activity. The JvmName
     * renames its getter, which would otherwise have the same JVM signature as the
     * getBaseActivity() function below and fail to compile.
     */
    val baseActivity: BaseActivity?
        @JvmName("baseActivityOrNull") get() = activity

    /**
     * LazyThreadSafetyMode.NONE skips locking, so the first access must not race with another
     * thread; after that the same fragment is returned on every call.
     */
    private val bitmapFragmentLazy: Lazy<BitmapFragment> =
        lazy(LazyThreadSafetyMode.NONE) { getOrCreateBitmapFragment() }

    fun getBitmapFragmentLazy(): BitmapFragment {
        return bitmapFragmentLazy.value
    }

    /**
     * Looks the fragment up by tag first, so a retained instance that survived activity recreation
     * is reused instead of a second one being added. commitNow adds it synchronously, which makes
     * it findable by the next lookup straight away, and retainInstance keeps it alive across
     * configuration changes.
     */
    private fun getOrCreateBitmapFragment(): BitmapFragment {
        val fragmentManager: FragmentManager = activity.supportFragmentManager
        val fragmentTag = "atws.activity.navmenu.NavMenuItemsAdapter.bitmap"

        val bitmapFragment: BitmapFragment? = fragmentManager.findFragmentByTag(fragmentTag) as BitmapFragment?
        return bitmapFragment ?: BitmapFragment().apply {
            retainInstance = true
            fragmentManager.beginTransaction().add(this, fragmentTag).commitNow()
        }
    }

    fun getBaseActivity(): BaseActivity {
        return activity
    }

    /**
     * Holders that rebindAll refreshes. This class never clears it, so each registered holder
     * stays referenced for the adapter's lifetime; HeaderViewHolder checks for duplicates before
     * adding, the others add once from init.
     */
    private var bindables = mutableListOf<Rebindable>()
    /**
     * A set, so a holder registering twice is kept once.
     */
    private var refreshables = mutableSetOf<Refreshable>()
    /**
     * Drained by releaseAll; a holder is released again only if it registers itself anew
     * afterwards.
     */
    private val releasables = mutableListOf<Releasable>()

    /**
     * Null until setListener2 is called; every click routed through it is silently dropped while
     * it is null.
     */
    private var listener: NavMenuListener? = null

    /**
     * One shared instance is attached to the header logo, the divider rows, the account selector's
     * hot key opener and the logout row's hotkey button. Taps on any of them feed the same
     * counter, so they count together toward the threshold.
     */
    private val clickListener = object : View.OnClickListener {
        // Opens the private hot key dialog after 5 clicks within 2 seconds
        private val counter = ThresholdCounter(5, { promptHotkeyIfAllowed(this@NavMenuItemsAdapter) }, 2000)
        // Does nothing once suppressAutoLogout is set. If the prompt throws, the flag is set,
        // which makes AccountSelectorViewHolder hide its hot key opener on the next bind and stops
        // further prompts.
        private fun promptHotkeyIfAllowed(navMenuItemsAdapter: NavMenuItemsAdapter) {
            if (!BaseUIUtil.suppressAutoLogout) {
                try {
                    DebugMenuActions.promptDebugHotkey(navMenuItemsAdapter.activity)
                } catch (e: Exception) {
                    BaseUIUtil.suppressAutoLogout = true
                    CommonUtils2.logErrorWithCause("PrivateHotKeyManager access error: $e", e)
                }
            }
        }

        // Only records the hit; the counter itself invokes promptHotkeyIfAllowed when the
        // threshold is reached inside its time window.
        override fun onClick(v: View) {
            counter.recordHit()
            CommonUtils2.logInfo("header right icon click. m_count=${counter.count}")
        }
    }

    /**
     * One helper instance per links row type, passed to ExpandedLinksViewHolder as its
     * LinksNavMenuLogic. Every holder created for that type shares the instance and calls start on
     * it from its own init.
     */
    private var expandedMenuIds = ExpandedMenuIds()
    private var taxOptimizerFilter = TaxOptimizerFilter()
    private var restrictedMenuIds = RestrictedMenuIds(true)
    private var linksMenuLogic = LinksNavMenuLogic()
    private var privateLabelFilter = PrivateLabelMenuFilter()

    /**
     * viewType is the NavMenuItem.Type value returned by getItemViewType. Some types share a
     * holder class: BASIC_IMPACT and TWO_FACTOR_IMPACT both map to BasicImpactViewHolder, and
     * three account menu types map to GeneralItemViewHolder with different layouts. Any value not
     * listed throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return when (viewType) {
            NavMenuItem.Type.HEADER.value -> HeaderViewHolder(parent)
            NavMenuItem.Type.FOOTER.value -> FooterViewHolder(parent)
            NavMenuItem.Type.BASIC_TWS.value -> BasicNavItemViewHolder(R.layout.nav_menu_item_basic, parent)
            NavMenuItem.Type.TOP_ACTIONS.value -> TopActionsViewHolder(parent)
            NavMenuItem.Type.EXPANDABLE.value -> ExpandableViewHolder(parent)
            NavMenuItem.Type.EXPANDED.value -> ExpandedViewHolder(parent)
            // Each links-backed expanded row gets an Intent whose only purpose is to carry the
            // links type; ExpandedLinksViewHolder passes its extras to the helper's start.
            NavMenuItem.Type.EXPANDED_TRADE.value -> ExpandedLinksViewHolder(parent, Intent().apply {
                putExtra("atws.activity.links.linksType", LinkType.TRADE.linkType())
            }, expandedMenuIds)

            NavMenuItem.Type.EXPANDED_ACCOUNT.value -> {
                ExpandedLinksViewHolder(parent, Intent().apply {
                    // The account links type is chosen at holder creation, so a CN build gets
                    // ACCOUNT_CN links.
                    val accountLinksType = if (AllowedFeatures.isCnBuild()) LinkType.ACCOUNT_CN else LinkType.ACCOUNT
                    putExtra("atws.activity.links.linksType", accountLinksType.linkType())
                }, taxOptimizerFilter)
            }

            NavMenuItem.Type.EXPANDED_TRANSFERS.value -> ExpandedLinksViewHolder(parent, Intent().apply {
                putExtra("atws.activity.links.linksType", LinkType.TRANSFERS.linkType())
            }, restrictedMenuIds)

            NavMenuItem.Type.EXPANDED_RESEARCH.value -> ExpandedLinksViewHolder(parent, Intent().apply {
                putExtra("atws.activity.links.linksType", LinkType.RESEARCH.linkType())
            }, linksMenuLogic)

            NavMenuItem.Type.EXPANDED_HELP.value -> ExpandedLinksViewHolder(parent, Intent().apply {
                // In paper mode the help row asks for the literal "private_label" links type
                // instead of LinkType.HELP.
                val helpLinksType: String =
                    if (Control.isPaperMode()) {
                        "private_label"
                    } else {
                        LinkType.HELP.linkType()
                    }
                putExtra("atws.activity.links.linksType", helpLinksType)
            }, privateLabelFilter)

            NavMenuItem.Type.SPACING.value -> SpacingViewHolder(parent)
            NavMenuItem.Type.DEBIT_CARD.value -> DebitCardViewHolder(inflater, parent, this, getBitmapFragmentLazy())
            NavMenuItem.Type.TWO_FACTOR_TWS.value -> TwoFactorViewHolder(inflater, parent, this)
            NavMenuItem.Type.FRIEND_REFERRAL.value -> ReferAFriendViewHolder(R.layout.nav_menu_item_refer_a_friend, parent)
            NavMenuItem.Type.IMPACT_FRIEND_REFERRAL.value -> ImpactReferAFriendViewHolder(parent)
            NavMenuItem.Type.PENDING_TASKS_OPEN_URL.value -> PendingTasksViewHolder(parent)
            NavMenuItem.Type.PENDING_TASKS_OPEN_URL_IMPACT.value -> ImpactPendingTasksViewHolder(parent)
            NavMenuItem.Type.LOG_OUT.value -> LogoutViewHolder(inflater, parent, this)
            // The app type is checked when the holder is created; both holders share the summary
            // layout and differ only in how they fill the chart, cash and buying power rows.
            NavMenuItem.Type.IMPACT_ACCOUNT_SUMMARY.value -> if (AppType.hsbc()) {
                HsbcAccountSummaryViewHolder(inflater, parent, this)
            } else {
                ImpactAccountSummaryViewHolder(inflater, parent, this)
            }

            NavMenuItem.Type.CARBON_OFFSETS.value -> CarbonOffsetsViewHolder(inflater, parent, this)
            NavMenuItem.Type.BASIC_IMPACT.value, NavMenuItem.Type.TWO_FACTOR_IMPACT.value -> BasicImpactViewHolder(
                inflater,
                parent,
                this
            )

            // The tag identifies the web app fragment in the fragment manager, and the class is
            // instantiated reflectively by attachFragment, which casts it to RestWebAppFragment.
            NavMenuItem.Type.ADS.value -> WebAppViewHolder(parent, "atws.activity.melneno.restapiwebapp.ads.AdsFragment", AdsFragment::class.java)
            NavMenuItem.Type.EXCESS_LIQUIDITY.value -> ExcessLiquidityViewHolder(parent)
            NavMenuItem.Type.COMPLETE_APPLICATION.value -> CompleteApplicationViewHolder(parent)
            NavMenuItem.Type.SESSION_PAUSED.value -> SessionPausedViewHolder(parent)
            NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM.value -> GeneralItemViewHolder(parent)
            NavMenuItem.Type.DIVIDER.value -> DividerViewHolder(parent)
            NavMenuItem.Type.ACCOUNT_SELECTOR.value -> AccountSelectorViewHolder(parent)
            NavMenuItem.Type.NAV_MENU_DEPRECATION_BANNER.value -> DeprecationBannerViewHolder(parent)
            NavMenuItem.Type.ACCOUNT_SUMMARY.value -> AccountSummaryViewHolder(parent)
            NavMenuItem.Type.ACCOUNT_MENU_COLOR_DOT_ITEM.value -> ColorDotViewHolder(parent)
            NavMenuItem.Type.ACCOUNT_MENU_FORECAST_TRADER.value -> ForecastTraderViewHolder(inflater, parent, this)
            NavMenuItem.Type.ACCOUNT_MENU_PROMINENT_REDIRECT_ITEM.value -> GeneralItemViewHolder(parent, R.layout.account_menu_prominent_redirect_item)
            NavMenuItem.Type.ACCOUNT_MENU_PROMINENT.value -> GeneralItemViewHolder(parent, R.layout.account_menu_prominent_item)
            NavMenuItem.Type.FOOTNOTE.value -> FootnoteViewHolder(inflater, parent, this)
            else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
        }
    }

    /**
     * Iterates the set; holders register themselves from init, so only rows created so far are
     * refreshed.
     */
    fun refreshAll() {
        refreshables.forEach { it.refresh() }
    }

    /**
     * Calls rebind on every registered holder, including ones currently recycled off screen.
     */
    fun rebindAll() {
        bindables.forEach { it.rebind() }
    }

    /**
     * Clears after releasing, so a second call does nothing unless holders register again;
     * WebAppViewHolder re-registers on its next attachFragment.
     */
    fun releaseAll() {
        releasables.forEach { it.release() }
        releasables.clear()
    }

    private fun handleTwoFactorAction(position: Int, primary: Boolean) {
        // NO_POSITION means the holder is no longer bound to a row. The item at a valid position
        // must be a TwoFactorMenuItem, or the cast throws. With no listener set, the click is
        // dropped silently.
        if (position != RecyclerView.NO_POSITION) {
            listener?.let {
                val menuItem = getItem(position) as TwoFactorMenuItem
                // The caller picks which of the two actions this click means; TwoFactorViewHolder
                // passes true from its secondary button when the primary button is hidden.
                val action = when (primary) {
                    true -> menuItem.holder.primaryAction
                    false -> menuItem.holder.secondaryAction
                }
                when (action) {
                    null -> CommonUtils2.logError("${if (primary) "PrimaryAction" else "SecondaryAction"} in TwoFactor menu item has been clicked in NavMenu, but related Action is null")
                    else -> it.onTwoFactorAction(action)
                }
            }
        } else {
            CommonUtils2.logError("TwoFactor menu item has been clicked in NavMenu, but it's position is NO_POSITION")
        }
    }

    /**
     * The item at the position must be a TwoFactorMenuItem, or the cast throws. A null linkText is
     * logged rather than opened, and opening goes through openUrl, so nothing happens without a
     * listener.
     */
    private fun openTwoFactorUrl(position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            val m = getItem(position) as TwoFactorMenuItem
            when (m.linkText) {
                null -> CommonUtils2.logError("URL should be opened at TwoFactor menu item in NavMenu, but URL is null")
                else -> openUrl(m.linkText!!)
            }
        } else {
            CommonUtils2.logError("URL should be opened at TwoFactor menu item in NavMenu, but item's position is NO_POSITION")
        }
    }

    /**
     * Web app holders attach their fragment before the base class handles the attach. It calls
     * super.onViewAttachedToWindow directly because this class's own override forwards here, and
     * calling the override would recurse.
     */
    fun handleViewAttached(holder: ItemViewHolder) {
        if (holder is WebAppViewHolder)
            holder.attachFragment()
        super.onViewAttachedToWindow(holder)
    }

    fun setListener2(v: NavMenuListener) {
        listener = v
    }

    private fun openUrl(url: String) {
        listener?.onOpenUrl(url)
    }

    /**
     * Each list entry must be a NavMenuItem; its type value becomes the viewType that
     * onCreateViewHolder switches on.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position) as NavMenuItem
        return item.type.value
    }

    /**
     * The cast holds because onCreateViewHolder returns only ItemViewHolder instances.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        handleViewAttached(holder as ItemViewHolder)
    }

    /**
     * Drops the current items before handing the new list and expanded positions to the base
     * class, so nothing from the previous list is kept.
     */
    override fun setItems(list: List<*>?, vararg expandedPositions: Int) {
        clearItems()
        super.setItems(list, *expandedPositions)
    }

    /**
     * Callbacks that the drawer owner implements; the adapter uses them for URLs, two-factor
     * actions, item clicks and the account metrics icon.
     */
    interface NavMenuListener {
        fun onOpenUrl(url: String)
        fun onTwoFactorAction(action: MenuItemTwoFactorHolder.Action)
        fun onItemClick(item: Any)
        fun onAccountMetricsClick()
    }

    /**
     * Implemented by holders that refreshAll should poke without a full rebind.
     */
    interface Refreshable {
        fun refresh()
    }

    /**
     * Implemented by holders that own something to tear down when releaseAll runs.
     */
    interface Releasable {
        fun release()
    }

    /**
     * Implemented by holders that rebindAll should redraw from current global state.
     */
    interface Rebindable {
        fun rebind()
    }

    /**
     * Base for holders whose content reads global state; rebind simply reruns refreshContent, so
     * rebindAll redraws them without a new item.
     */
    abstract inner class NavMenuBaseViewHolder(
        content: View,
        adapter: SelectableAdapter<*, *>,
    ) : ItemViewHolder(content, adapter), Rebindable {
        override fun rebind() = refreshContent()

        /**
         * The click opens the account page with no_collapse set, asks the drawer to navigate with
         * no fragment class, turns off state saving on the drawer layout and then closes the
         * drawer.
         */
        fun bindIconHolder(accountIcon: View) {
            accountIcon.setOnClickListener {
                val intent = UiUtil.createIntentWithExtra(
                    it.context, ActivityFactory.instance().accountPage(), null, null
                ).apply { putExtra("no_collapse", "true") }
                navDrawer.navigateOnMain(null, intent)
                navDrawer.drawerLayout.setSaveEnabled(false)
                navDrawer.closeDrawerIfOpen()
            }
        }

        /**
         * Caches the last resource in a view tag keyed by resourceId, which is a view id and so a
         * valid tag key. A repeat call with the same resource skips setImageResource; for example,
         * binding the read-only icon twice decodes it only once.
         */
        fun setIcon(imageView: ImageView, resourceId: Int, resource: Int) {
            if (imageView.getTag(resourceId) !is Int || resource != imageView.getTag(resourceId) as Int) {
                imageView.setImageResource(resource)
                imageView.setTag(resourceId, resource)
            }
        }

        abstract fun refreshContent()
    }

    /**
     * Shows the selected account text plus two icons. Passing 0 as a drawable resource hides that
     * icon. accountTypeId is 0 for the multi-account summary layout, and the nullable field allows
     * findViewById to find nothing.
     */
    @Suppress("KotlinConstantConditions")
    abstract inner class AccountIconViewHolder(
        content: View, adapter: SelectableAdapter<*, *>,
        accountTextId: Int, accountTypeId: Int,
        private val accountIconId: Int, private val ibkrIconId: Int,
        private val accountIconReadonly: Int,
        private val accountIconIbkr: Int
    ) : NavMenuBaseViewHolder(content, adapter), Rebindable {
        private val accountText: PrivacyModeTextView = itemView.findViewById(accountTextId)
        private val accountTypeText: TextView? = itemView.findViewById(accountTypeId)
        private val accountIcon: ImageView = itemView.findViewById(accountIconId)
        private val ibkrIcon: ImageView = itemView.findViewById(ibkrIconId)

        /**
         * Resolved once per holder: nonzero only when both config flags hold at construction, and
         * 0 keeps the ibkr icon hidden.
         */
        private val lorvaViaIconResNotSelected: Int

        init {
            bindIconHolder(accountIcon)
            lorvaViaIconResNotSelected =
                if (ConfigStorage.instance.isLorvaViaCdcdynMode && ConfigStorage.instance.isShowLegacyMenu()) {
                    BaseUIUtil.getBackgroundRes(content.context)
                } else 0
        }

        /**
         * Read-only mode picks accountIconReadonly, otherwise accountIconIbkr. HeaderViewHolder
         * passes 0 for the latter, so its icon appears only in read-only mode, where it is also
         * clickable. The account text is formatted through Oe2AccountSection, and requestLayout
         * makes the text view measure itself again for the new content.
         */
        override fun refreshContent() {
            val accountByRo = Client.getInstance2().isReadOnly()
            val resourceNameForDisplay = if (accountByRo) accountIconReadonly else accountIconIbkr
            setIcon(accountIcon, accountIconId, resourceNameForDisplay)
            BaseUIUtil.setVisibleOrGone(accountIcon, resourceNameForDisplay != 0)
            accountIcon.isClickable = accountByRo
            val ibAccount = Control.instance.selectedAccount
            Oe2AccountSection.applyFormatting(
                accountTypeText,
                accountText,
                ibAccount,
                null,
                AllowedFeatures.allowBond(),
            )
            accountText.requestLayout()
        }

        /**
         * Impact builds only: with several accounts, tapping the account panel opens the account
         * bottom sheet and the spinner arrow shows; with a single account the arrow is hidden.
         */
        open fun bindItem(item: NavMenuItem?) {
            if (AppType.impact()) {
                if (!Control.instance.allocationHolder.isSingleAccount()) {
                    itemView.findViewById<View>(R.id.accountPanel).setOnClickListener {
                        val fm = activity.supportFragmentManager
                        Oe2AccountBottomSheetDialogFragment.show(fm)
                    }
                    itemView.findViewById<View>(R.id.SpinnerAccount)?.apply { visibility = View.VISIBLE }
                } else {
                    itemView.findViewById<View>(R.id.SpinnerAccount)?.apply { visibility = View.GONE }
                }
            }
            // The ibkr icon gets the resource worked out in init. 0 hides it.
            // refreshContent runs after this and sets accountIcon visibility from the
            // read-only icon.
            setIcon(ibkrIcon, ibkrIconId, lorvaViaIconResNotSelected)
            BaseUIUtil.setVisibleOrGone(ibkrIcon, lorvaViaIconResNotSelected != 0)
            refreshContent()
        }
    }

    /**
     * The single-account check runs when the holder is created and picks both the account text ids
     * and which panel is visible, so a holder keeps that choice for its life. bindItem fills the
     * shared rows, then defers the net liquidation label, cash row, buying power and chart to
     * subclasses.
     */
    abstract inner class AccountSummaryBaseViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        adapter: SelectableAdapter<*, *>,
    ) : AccountIconViewHolder(
        inflater.inflate(R.layout.nav_menu_item_account_summary, parent, false),
        adapter,
        if (Control.instance.allocationHolder.isSingleAccount()) R.id.accountTextPrimarySingle else R.id.accountTextPrimary,
        if (Control.instance.allocationHolder.isSingleAccount()) R.id.accountTextSecondary else 0,
        R.id.accountIcon,
        R.id.accountIbkrIcon,
        R.drawable.ic_impact_readonly,
        R.drawable.ic_impact_account_2,
    ) {
        private val timeStamp: TextView = itemView.findViewById(R.id.timeStamp)
        private val netLiqLabelSecondary: View = itemView.findViewById(R.id.netLiqLabelSecondary)

        private val netLiqValue: PrivacyModeTextView = itemView.findViewById(R.id.netLiqValue)
        open val investedValue: PrivacyModeTextView = itemView.findViewById(R.id.investedValue)
        private val cashLabel: TextView = itemView.findViewById(R.id.cashLabel)
        private val cashValue: PrivacyModeTextView = itemView.findViewById(R.id.cashValue)
        private val cashOnHoldLabel: TextView = itemView.findViewById(R.id.cashOnHoldLabel)
        private val cashOnHoldValue: PrivacyModeTextView = itemView.findViewById(R.id.cashOnHoldValue)
        private val cashOnHoldWarning: ImageView = itemView.findViewById(R.id.cashOnHoldWarning)
        private val investedAndCashStackChartGroup: Group =
            itemView.findViewById(R.id.investedAndCashStackChartGroup)
        private val investedAndCashStackChartPB: ProgressBar = itemView.findViewById(R.id.investedAndCashStackChart)
        private val accountMetrics: ImageView = itemView.findViewById(R.id.accountMetrics)

        /**
         * Both colours are resolved once from the holder's theme and passed to bindCashRow on
         * every bind.
         */
        private val negativeColor = BaseUIUtil.getThemeColor(itemView.context, R.attr.negative)
        private val primaryTextColor = BaseUIUtil.getThemeColor(itemView.context, android.R.attr.textColorPrimary)

        private val singleAccountPanel: View = itemView.findViewById(R.id.single_account_panel)
        private val multiAccountPanel: View = itemView.findViewById(R.id.multi_account_panel)

        val investedLabel: TextView = itemView.findViewById(R.id.investedLabel)
        val buyingPowerLabel: TextView = itemView.requireViewById(R.id.buyingPowerLabel)
        val buyingPowerValue: PrivacyModeTextView = itemView.requireViewById(R.id.buyingPowerValue)

        val buttonView: Button = itemView.findViewById(R.id.transfersButton)

        init {
            // Starts a ConditionalClickTab for this holder with the activity's fragment manager.
            ConditionalClickTab(this, activity.supportFragmentManager).start()
            val isSingleAccount = Control.instance.allocationHolder.isSingleAccount()
            BaseUIUtil.setVisibleOrGone(singleAccountPanel, isSingleAccount)
            BaseUIUtil.setVisibleOrGone(multiAccountPanel, !isSingleAccount)
        }

        /**
         * Default is always enabled; HsbcAccountSummaryViewHolder narrows it to feature checks.
         */
        open val isButtonEnabled: Boolean get() = true

        /**
         * Opens the transfers page through the drawer's navigateOnMain, with no_collapse set on
         * the intent.
         */
        open fun collapse() {
            val intent = Intent(activity.context, TransfersPageActivity::class.java).apply {
                putExtra("no_collapse", "true")
            }
            navDrawer.navigateOnMain(null, intent)
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        @CallSuper
        override fun bindItem(item: NavMenuItem?) {
            super.bindItem(item)
            val data = item as ImpactNavigationAccountSummaryItem

            timeStamp.text = data.lastUpdated

            bindNetLiqSecondary(netLiqLabelSecondary, data)

            // A blank value leaves whatever text the view already had, so a recycled holder can
            // keep the previous amount.
            if (StringUtils.isNotBlank(data.netLiquidation))
                netLiqValue.text = data.netLiquidation

            // Label and value share one visibility decision, so they always appear or disappear
            // together.
            val isInvestedShown = StringUtils.isNotBlank(data.invested)
            if (isInvestedShown)
                investedValue.text = data.invested
            investedLabel.visibility = if (isInvestedShown) View.VISIBLE else View.GONE
            investedValue.visibility = if (isInvestedShown) View.VISIBLE else View.GONE

            bindCashRow(cashLabel, cashValue, primaryTextColor, negativeColor, data)

            // Unlike the rows above, this test uses isNotEmpty, so a value made only of spaces
            // still shows the row. The warning icon's visibility is left to
            // ComplianceAnnotationUtil when the row shows and is forced GONE when it does not.
            if (StringUtils.isNotEmpty(data.cashOnHold)) {
                cashOnHoldLabel.visibility = View.VISIBLE
                cashOnHoldValue.visibility = View.VISIBLE
                ComplianceAnnotationUtil.bindWithResource(
                    data.cashOnHoldAnnotation,
                    cashOnHoldWarning,
                    cashOnHoldWarning,
                    "AccountPage",
                    R.string.FUNDS_ON_HOLD_FAQ_TITLE
                )
                cashOnHoldValue.text = data.cashOnHold
            } else {
                cashOnHoldLabel.visibility = View.GONE
                cashOnHoldValue.visibility = View.GONE
                cashOnHoldWarning.visibility = View.GONE
            }

            bindBuyingPower(data)

            bindChart(investedAndCashStackChartGroup, investedAndCashStackChartPB, data)

            // Set again on every bind; with no listener the tap does nothing.
            accountMetrics.setOnClickListener {
                listener?.onAccountMetricsClick()
            }
        }

        /**
         * Hides both label and value when the figure is blank; otherwise writes the value and
         * shows both.
         */
        open fun bindBuyingPower(data: ImpactNavigationAccountSummaryItem) {
            val isBuyingPowerShown = StringUtils.isNotBlank(data.buyingPower)
            if (isBuyingPowerShown)
                buyingPowerValue.text = data.buyingPower
            buyingPowerValue.visibility = if (isBuyingPowerShown) View.VISIBLE else View.GONE
            buyingPowerLabel.visibility = if (isBuyingPowerShown) View.VISIBLE else View.GONE
        }

        abstract fun bindChart(
            investedAndCashStackChartGroup: Group,
            investedAndCashStackChartPB: ProgressBar,
            data: ImpactNavigationAccountSummaryItem
        )

        abstract fun bindCashRow(
            cashLabelTV: TextView,
            cashValueTV: TextView,
            primaryTextColor: Int,
            negativeColor: Int,
            data: ImpactNavigationAccountSummaryItem
        )

        abstract fun bindNetLiqSecondary(netLiqLabelSecTV: View, data: ImpactNavigationAccountSummaryItem)
    }

    /**
     * Footer with a logout button that shows a dialog through the activity and then closes the
     * drawer; binding changes nothing.
     */
    inner class FooterViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_footer, parent, false), this@NavMenuItemsAdapter) {
        private val logoutButton: Button = itemView.findViewById(R.id.logout_btn)

        fun bindItem(item: NavMenuItem?) {
            // do nothing
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        init {
            logoutButton.setOnClickListener {
                activity.showDialog(3)
                navDrawer.closeDrawerIfOpen()
            }
        }
    }

    inner class DividerViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.divider_with_vertical_spacing, parent, false), this@NavMenuItemsAdapter) {
        /**
         * Every divider row becomes a tap target for the shared hot key counter.
         */
        fun bindItem(item: NavMenuItem?) {
            itemView.setOnClickListener(clickListener)
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }
    }

    /**
     * Layout is chosen by the caller; every layout used must contain the four required views,
     * while the counter view may be absent. The secondary constructor uses the general item
     * layout.
     */
    open inner class GeneralItemViewHolder(parent: ViewGroup, layoutId: Int) :
        ItemViewHolder(inflater.inflate(layoutId, parent, false), this@NavMenuItemsAdapter) {
        private val ivIcon = itemView.findViewById<ImageView>(R.id.ivIcon)
        private val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
        private val tvSubTitle = itemView.findViewById<TextView>(R.id.tvSubTitle)
        private val container = itemView.findViewById<ViewGroup>(R.id.container)
        private val tvCounter: TextView? = itemView.findViewById(R.id.tvCounter)

        constructor(parent: ViewGroup) : this(parent, R.layout.account_menu_general_item)

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        /**
         * Only a NavMenuGroupItem with data is bound; anything else leaves the views as they were.
         * The counter shows the badge text if there is one, otherwise NEW while the badge feature
         * is on, otherwise it is cleared and hidden. For example, a badge of "2" shows "2"
         * whatever the feature flag says.
         */
        open fun bindItem(item: NavMenuItem?) {
            (item as? NavMenuGroupItem)?.getData()?.let { data ->
                data.iconRes?.let { ivIcon.setImageResource(it) }
                tvTitle.text = StringUtils.formatText(data.displayName)
                tvSubTitle.text = StringUtils.formatText(data.title)
                // Clicks go to the drawer's navigateOnReady with the item's data rather than to
                // the listener.
                container.setOnClickListener { navDrawer.navigateOnReady(data) }
                tvCounter?.let { counter ->
                    val badgeText = data.badge?.getText()
                    if (badgeText != null) {
                        counter.text = badgeText
                        counter.visibility = View.VISIBLE
                    } else if (AllowedFeatures.navMenuBadge.isEnabled()) {
                        counter.setText(R.string.NEW_ALL_CAPS)
                        counter.visibility = View.VISIBLE
                    } else {
                        counter.text = null
                        counter.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * General item with a coloured dot; the dot follows the same rule as the counter, hidden only
     * when there is no badge text and the badge feature is off.
     */
    inner class ColorDotViewHolder(parent: ViewGroup) :
        GeneralItemViewHolder(parent, R.layout.account_menu_color_dot_item) {
        private val colorDot: View = itemView.requireViewById(R.id.colorDot)

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        override fun bindItem(item: NavMenuItem?) {
            super.bindItem(item)
            (item as? NavMenuGroupItem)?.getData()?.let { data ->
                colorDot.visibility =
                    if (data.badge?.getText() == null && !AllowedFeatures.navMenuBadge.isEnabled()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * A nested, not inner, class, so it cannot reach the adapter's listener or drawer; it only
     * renders the item and sets no click handling of its own.
     */
    class ForecastTraderViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>) :
        ItemViewHolder(inflater.inflate(R.layout.account_menu_forecast_trader_item, parent, false), adapter) {
        private val titleTextView: TextView = itemView.requireViewById(R.id.titleTextView)
        private val detailsTextView: TextView = itemView.requireViewById(R.id.detailsTextView)
        private val newBadge: TextView = itemView.requireViewById(R.id.new_badge)
        private val eventYesNoLabels: View = itemView.requireViewById(R.id.eventYesNoLabels)
        private val predictionMarketsIcon: ImageView = itemView.requireViewById(R.id.predictionMarketsIcon)

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        fun bindItem(item: NavMenuItem?) {
            // The item must be a NavMenuGroupItem, or the cast throws. A missing or non-"true"
            // flag counts as not a prediction market, since toBoolean accepts only "true",
            // ignoring case.
            val data = (item as NavMenuGroupItem).getData()
            if (data != null) {
                titleTextView.text = data.displayName
                detailsTextView.text = data.title
                // A section key of "TRUE" or "true" selects the prediction market look, icon shown
                // and yes/no labels hidden; any other key or none shows the labels instead.
                val isPredictionMarket = data.getSectionKey()?.toBoolean() ?: false
                eventYesNoLabels.visibility = if (!isPredictionMarket) View.VISIBLE else View.GONE
                predictionMarketsIcon.visibility = if (isPredictionMarket) View.VISIBLE else View.GONE
                val badgeText = data.badge?.getText()
                if (badgeText != null) {
                    newBadge.visibility = View.VISIBLE
                    newBadge.text = badgeText
                } else if (AllowedFeatures.navMenuBadge.isEnabled()) {
                    newBadge.visibility = View.VISIBLE
                    newBadge.text = StringResources.getString(R.string.NEW_ALL_CAPS)
                } else {
                    newBadge.visibility = View.GONE
                    newBadge.text = null
                }
            } else {
                // With no data every view is cleared and hidden, so a recycled holder shows
                // nothing stale.
                titleTextView.text = null
                detailsTextView.text = null
                newBadge.visibility = View.GONE
                eventYesNoLabels.visibility = View.GONE
                predictionMarketsIcon.visibility = View.GONE
                CommonUtils2.logError("ForecastTraderViewHolder should bind to null data!")
            }
        }
    }

    /**
     * Summary card with loading, loaded and hidden states. Action buttons and a funds-on-hold row
     * are added on demand, and fields on this holder remember what has already been wired so
     * repeat binds do not redo it.
     */
    inner class AccountSummaryViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.account_summary, parent, false), this@NavMenuItemsAdapter) {
        /**
         * True once the funds-on-hold row has been added to the summary layout, so it is added at
         * most once per holder.
         */
        private var fundsOnHoldAdded = false
        /**
         * Both flags are recomputed by bindActions and decide whether each action button is shown
         * and whether a hidden summary collapses to zero.
         */
        private var depositFundsAvailable = false
        private var brameVikAvailable = false

        // Display states of the summary
        private var stateLoading = 0
        private val stateHidden = 1
        private val stateLoaded = 2
        /**
         * Hash of the menu item map seen on the last bind; -1 forces the first comparison to
         * differ.
         */
        private var lastActionsHash = -1

        /**
         * Each element is a triple of row view, value text and warning icon, or null when the
         * layout lacks that row, hence the safe calls below.
         */
        private val netLiqElement = createElement(R.id.net_liq_element)
        private val buyingPowerElement = createElement(R.id.buying_power_element)
        private val totalCashElement = createElement(R.id.total_cash_element)
        private val dailyPnlElement = createElement(R.id.daily_pnl_element)
        private val summaryElements = itemView.findViewById<LinearLayout>(R.id.summary_element_linearlayout)
        private val topActions = itemView.findViewById<View>(R.id.summary_top_actions)
        private val privacyModeIcon: CheckableImageView = itemView.findViewById(R.id.privacy_mode_icon)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        /**
         * Inflated against the parent so it gets layout params, but not attached; bindItem adds it
         * to the summary layout only when funds on hold first has a value.
         */
        private val fundsOnHoldElement = inflater.inflate(R.layout.account_summary_element, parent, false)?.let {
            Triple(it, it.findViewById<TextView>(R.id.data), it.findViewById<ImageView>(R.id.warning))
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        /**
         * Skips the animation when the view is already at the target height, or when it is not
         * visible and the target is 0. Each frame writes the animated value into
         * layoutParams.height. Example: a 120 px row going to 0 shrinks over 350 ms and is set
         * GONE once the animation ends.
         */
        fun animateHeight(view: View, targetHeight: Int) {
            if ((view.visibility == View.VISIBLE || targetHeight != 0) && view.height != targetHeight) {
                val animator = ValueAnimator.ofInt(view.height, targetHeight)
                animator.addUpdateListener {
                    if (it.animatedValue != null) {
                        val height = it.animatedValue as Int
                        val layoutParams = view.layoutParams
                        layoutParams.height = height
                        view.layoutParams = layoutParams
                    }
                }
                if (targetHeight == 0) {
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            view.visibility = View.GONE
                        }
                    })
                }
                animator.duration = 350
                animator.start()
            }
        }

        /**
         * Both flags are reset first, then each is set only when the menu map has the key and the
         * layout has the button. With either missing, that button stays GONE through
         * updateActionButtons.
         */
        fun bindActions(view: View, menuItems: Map<String, NavMenuItem2>) {
            val depositFundsButton = view.findViewById<View>(R.id.btnDepositFunds)
            val brameVikButton = view.findViewById<View>(R.id.btnBrameVik)
            depositFundsAvailable = false
            brameVikAvailable = false
            menuItems["DEPOSIT_FUNDS"]?.let { depositFunds ->
                if (depositFundsButton != null) {
                    depositFundsButton.setOnClickListener { navDrawer.navigateOnReady(depositFunds) }
                    depositFundsAvailable = true
                }
            }
            menuItems["CLOSE_ALL_POSITIONS"]?.let { brameVik ->
                if (brameVikButton != null) {
                    brameVikButton.setOnClickListener { navDrawer.navigateOnReady(brameVik) }
                    brameVikAvailable = true
                }
            }
        }

        /**
         * True when any one of the five figures is non-empty, which is enough to leave the loading
         * state.
         */
        fun hasValues(item: AccountMenuNavItem): Boolean {
            return !item.netLiquidation.isNullOrEmpty() ||
                !item.buyingPower.isNullOrEmpty() ||
                !item.totalCash.isNullOrEmpty() ||
                !item.dailyPnl.isNullOrEmpty() ||
                !item.fundsOnHold.isNullOrEmpty()
        }

        fun bindItem(item: NavMenuItem?) {
            // Any other item type is ignored and the holder keeps its previous state.
            if (item !is AccountMenuNavItem) {
                return
            }
            val menuItems = DefaultNavMenu.getMenuItems(activity, false)
            val hideSummary = item.hideSummary == true
            val hasValues = hasValues(item)
            // hideSummary wins over values: a hidden summary with figures present still takes the
            // hidden branch.
            val state = if (hideSummary) {
                stateHidden
            } else if (hasValues) {
                stateLoaded
            } else {
                stateLoading
            }
            topActions?.let { actions ->
                val hashCode = menuItems.hashCode()
                // Rebinds when no action is available yet or when the menu map changed. Example:
                // with no DEPOSIT_FUNDS or CLOSE_ALL_POSITIONS entry, both flags stay false and
                // bindActions runs on every bind.
                if (!depositFundsAvailable && !brameVikAvailable || lastActionsHash != hashCode) {
                    bindActions(actions, menuItems)
                }
                lastActionsHash = hashCode
            }
            // INVISIBLE keeps the rows' space, so the card keeps its height while the progress bar
            // shows, and the action buttons are laid out as placeholders.
            if (state == stateLoading) {
                summaryElements?.visibility = View.INVISIBLE
                topActions?.let {
                    it.visibility = View.INVISIBLE
                    updateActionButtons(it, true)
                }
                netLiqElement?.first?.visibility = View.INVISIBLE
                privacyModeIcon.visibility = View.INVISIBLE
                progressBar.visibility = View.VISIBLE
            } else if (state == stateLoaded) {
                netLiqElement?.let { element ->
                    setLabel(element.first, R.string.NET_LIQ_VALUE)
                    val allBalancesContainer = element.first.findViewById<LinearLayout>(R.id.all_balances_container)
                    if (allBalancesContainer != null) {
                        // The all-balances area is clickable only when the menu has an
                        // ALL_BALANCES entry.
                        menuItems["ALL_BALANCES"]?.let { allBalances ->
                            allBalancesContainer.setOnClickListener { navDrawer.navigateOnReady(allBalances) }
                        }
                    }
                    element.second.text = item.netLiquidation
                    ComplianceAnnotationUtil.bind(
                        item.netLiqAnnotation,
                        element.first.findViewById<View>(R.id.nlv_label_container),
                        element.third,
                        "Portfolio",
                        null
                    )
                }
                // Buying power has no warning and is explicitly not clickable, undoing anything a
                // previous bind may have set.
                buyingPowerElement?.let { element ->
                    setLabel(element.first, R.string.BUYING_POWER)
                    element.second.text = item.buyingPower
                    element.third.visibility = View.GONE
                    element.first.isEnabled = false
                    element.first.setOnClickListener(null)
                }
                totalCashElement?.let { element ->
                    setLabel(element.first, R.string.TOTAL_CASH)
                    element.second.text = item.totalCash
                    ComplianceAnnotationUtil.bind(item.cashAnnotation, element.first, element.third, "Portfolio", null)
                }
                dailyPnlElement?.let { element ->
                    setLabel(element.first, R.string.DAILY_P_L)
                    // The colour is derived from the P&L string itself through
                    // BaseUIUtil.getPnlColor.
                    element.second.setTextColor(BaseUIUtil.getPnlColor(item.dailyPnl, element.second.context))
                    val dailyPnl = item.dailyPnl
                    // Non-negative values get a plus sign: "12.50" becomes "+12.50", while
                    // "-3.10", blank and null are shown unchanged.
                    element.second.text =
                        if (dailyPnl != null && !dailyPnl.isBlank() && !BaseUIUtil.isNegativeValue(item.dailyPnl)) "+" + item.dailyPnl else item.dailyPnl
                    ComplianceAnnotationUtil.bind(null, element.first, element.third, null, null)
                }
                fundsOnHoldElement?.let { element ->
                    val fundsOnHold = item.fundsOnHold
                    // Once added, the row is never removed here; a later blank value only skips
                    // updating its text and annotation.
                    if (fundsOnHold != null && !fundsOnHold.isBlank()) {
                        if (!fundsOnHoldAdded) {
                            buyingPowerElement?.first?.let { anchor ->
                                setLabel(element.first, R.string.FUNDS_ON_HOLD)
                                // When the buying power row has been measured, the new row starts
                                // at 0 px and animates to that height; before the first layout the
                                // height is 0 and the row is added without animation.
                                val height = anchor.height
                                if (height > 0) {
                                    // Grow the new row from zero height to the height of its neighbour
                                    val layoutParams = element.first.layoutParams
                                    layoutParams.height = 0
                                    element.first.layoutParams = layoutParams
                                    summaryElements?.addView(element.first)
                                    animateHeight(element.first, height)
                                } else {
                                    summaryElements?.addView(element.first)
                                }
                                fundsOnHoldAdded = true
                            }
                        }
                        element.second.text = item.fundsOnHold
                        ComplianceAnnotationUtil.bind(item.fundsOnHoldAnnotation, element.first, element.third, "Portfolio", null)
                    }
                }
                progressBar.visibility = View.GONE
                summaryElements?.visibility = View.VISIBLE
                topActions?.let {
                    it.visibility = View.VISIBLE
                    updateActionButtons(it, false)
                }
                // Sets up the privacy mode icon through the activity each time the loaded state is
                // bound.
                getBaseActivity().setupPrivacyModeIcon(true, privacyModeIcon)
                netLiqElement?.first?.visibility = View.VISIBLE
            } else if (state == stateHidden) {
                // With an action button available, the card shrinks to the top actions' current
                // height and keeps only the buttons; otherwise it animates to 0 and ends up GONE.
                progressBar.visibility = View.GONE
                privacyModeIcon.visibility = View.GONE
                var targetHeight = 0
                if (depositFundsAvailable || brameVikAvailable) {
                    summaryElements?.visibility = View.GONE
                    topActions?.let {
                        it.visibility = View.VISIBLE
                        updateActionButtons(it, false)
                    }
                    netLiqElement?.first?.visibility = View.GONE
                    topActions?.let { targetHeight = it.height }
                }
                animateHeight(itemView, targetHeight)
            }
        }

        /**
         * Every summary element layout must contain the fixed label view; a missing one throws on
         * setText.
         */
        fun setLabel(view: View, labelRes: Int) {
            view.findViewById<TextView>(R.id.label_fixed).setText(labelRes)
        }

        fun createElement(id: Int): Triple<View, TextView, ImageView>? {
            val view = itemView.findViewById<View>(id)
            if (view != null) {
                return Triple(view, view.findViewById<TextView>(R.id.data), view.findViewById<ImageView>(R.id.warning))
            }
            return null
        }

        /**
         * Unavailable buttons are GONE; available ones are INVISIBLE as placeholders while loading
         * and VISIBLE otherwise.
         */
        fun updateActionButtons(view: View, placeholder: Boolean) {
            val depositFundsButton = view.findViewById<View>(R.id.btnDepositFunds)
            depositFundsButton?.visibility =
                if (!depositFundsAvailable) View.GONE else if (placeholder) View.INVISIBLE else View.VISIBLE
            val brameVikButton = view.findViewById<View>(R.id.btnBrameVik)
            brameVikButton?.visibility =
                if (!brameVikAvailable) View.GONE else if (placeholder) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Impact layout with a counter. The overridden ids are plain getters with no stored state, so
     * they already return these ids while the base class constructor looks up its views.
     */
    inner class ImpactPendingTasksViewHolder(parent: ViewGroup) : PendingTasksViewHolder(parent, R.layout.nav_menu_item_with_counter_impact) {
        private val detailsTextView: TextView = itemView.findViewById(R.id.detailsTextView)

        override val titleId: Int get() = R.id.captionTextView
        override val iconId: Int get() = R.id.iconImageView

        /**
         * After the base bind, the caption is replaced by the display name and the details line
         * shows the item's title; the item must be a NavMenuGroupItem.
         */
        override fun bindItem(item: NavMenuItem?) {
            super.bindItem(item)
            item?.let {
                it as NavMenuGroupItem
                detailsTextView.text = it.getData()?.title
                title.text = it.getData()?.displayName
            }
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }
    }

    /**
     * The whole row is clickable and forwards the item's data to the listener. The fee text
     * depends on whether the app type is globalTrader.
     */
    inner class ImpactReferAFriendViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_item_impact_refer_a_friend, parent, false), this@NavMenuItemsAdapter) {
        private val getText = itemView.findViewById<TextView>(R.id.get_text)

        /**
         * A null data field makes the click do nothing.
         */
        private fun clickListenerFor(item: NavMenuGroupItem): View.OnClickListener {
            return View.OnClickListener {
                item.data?.let { navItem ->
                    listener?.onItemClick(navItem)
                }
            }
        }

        fun bindItem(item: NavMenuItem?) {
            itemView.setOnClickListener(clickListenerFor(item as NavMenuGroupItem))
            getText.setText(if (AppType.globalTrader()) R.string.GLOBAL_REFERRAL_FEE else R.string.IMPACT_REFERRAL_FEE)
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }
    }

    /**
     * Four fixed action slots filled from the group's secondary items in order. Slots 3 and 4 are
     * hidden when there are fewer items, while slots 1 and 2 are never hidden here. An action
     * whose descriptorId is "Notifications" uses the notification button instead of a plain icon.
     */
    inner class TopActionsViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_top_actions, parent, false), this@NavMenuItemsAdapter) {
        private val action1Container: View = itemView.findViewById(R.id.action_1_container)
        private val action1Icon: ImageView = action1Container.findViewById(R.id.action_icon_image)
        private val action1Text: TextView = action1Container.findViewById(R.id.action_text)
        private val action1Dot: View = action1Container.findViewById(R.id.notification_dot)

        private val action1Button: TwsNotificationButton = action1Container.findViewById(R.id.twsNotificationButton)

        private val action2Container: View = itemView.findViewById(R.id.action_2_container)
        private val action2Icon: ImageView = action2Container.findViewById(R.id.action_icon_image)
        private val action2Text: TextView = action2Container.findViewById(R.id.action_text)
        private val action2Dot: View = action2Container.findViewById(R.id.notification_dot)

        private val action2Button: TwsNotificationButton = action2Container.findViewById(R.id.twsNotificationButton)

        private val action3Container: View = itemView.findViewById(R.id.action_3_container)
        private val action3Icon: ImageView = action3Container.findViewById(R.id.action_icon_image)
        private val action3Text: TextView = action3Container.findViewById(R.id.action_text)
        private val action3Dot: View = action3Container.findViewById(R.id.notification_dot)

        private val action3Button: TwsNotificationButton = action3Container.findViewById(R.id.twsNotificationButton)

        private val action4Container: View = itemView.findViewById(R.id.action_4_container)
        private val action4Icon: ImageView = action4Container.findViewById(R.id.action_icon_image)
        private val action4Text: TextView = action4Container.findViewById(R.id.action_text)
        private val action4Dot: View = action4Container.findViewById(R.id.notification_dot)

        private val action4Button: TwsNotificationButton = action4Container.findViewById(R.id.twsNotificationButton)

        fun openNavItem(item: NavMenuItem2) {
            listener?.onItemClick(item)
        }

        /**
         * The dot shows only for a badge whose text is non-empty and not "0", and never for the
         * Notifications action. Example: badge "3" shows the dot, while badge "0" or no badge
         * hides it.
         */
        fun isActionVisible(item: NavMenuItem2): Boolean {
            return !(item.badge?.getText() == "0" || item.badge?.getText() == "" || item.badge?.getText() == null || item.descriptorId == "Notifications")
        }

        /**
         * All four notification buttons lose their padding and take the theme's
         * colorOnSurfaceVariant tint once, at creation.
         */
        init {
            val buttons = listOf(action1Button, action2Button, action3Button, action4Button)
            val buttonTint = BaseUIUtil.getThemeColorForView(itemView, R.attr.colorOnSurfaceVariant)
            buttons.forEach {
                it.setPadding(0, 0, 0, 0)
                it.setTint(buttonTint)
            }
        }

        override fun onSelectionChanged(selected: Boolean) {
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        fun bindItem(item: NavMenuItem?) {
            // The item must be a NavMenuGroupItem; a null item leaves all slots as they were.
            item?.let {
                val groupItem = item as NavMenuGroupItem
                if (groupItem.secondaryItems.size > 0) {
                    val action = groupItem.secondaryItems[0]
                    // For a Notifications action the container forwards taps to the notification
                    // button; any other action must have an icon resource, or the !! throws, and
                    // its tap opens the item through the listener.
                    action1Button.visibility = if (action.descriptorId == "Notifications") View.VISIBLE else View.GONE
                    action1Icon.visibility = if (action.descriptorId != "Notifications") View.VISIBLE else View.GONE
                    if (action.descriptorId == "Notifications") {
                        action1Button.refreshDrawable()
                        action1Container.setOnClickListener {
                            action1Button.performClick()
                        }
                    } else {
                        action1Icon.setImageResource(action.iconRes!!)
                        action1Container.setOnClickListener {
                            openNavItem(action)
                        }
                    }
                    action1Text.text = action.title
                    // Activated marks the action that matches the current activity.
                    action1Container.isActivated = action.matchesActivity(activity)
                    action1Dot.visibility = if (isActionVisible(action)) View.VISIBLE else View.GONE
                }
                if (groupItem.secondaryItems.size > 1) {
                    val action = groupItem.secondaryItems[1]
                    action2Button.visibility = if (action.descriptorId == "Notifications") View.VISIBLE else View.GONE
                    action2Icon.visibility = if (action.descriptorId != "Notifications") View.VISIBLE else View.GONE
                    if (action.descriptorId == "Notifications") {
                        action2Button.refreshDrawable()
                        action2Container.setOnClickListener {
                            action2Button.performClick()
                        }
                    } else {
                        action2Icon.setImageResource(action.iconRes!!)
                        action2Container.setOnClickListener {
                            openNavItem(action)
                        }
                    }
                    action2Text.text = action.title
                    action2Container.isActivated = action.matchesActivity(activity)
                    action2Dot.visibility = if (isActionVisible(action)) View.VISIBLE else View.GONE
                }
                if (groupItem.secondaryItems.size > 2) {
                    val action = groupItem.secondaryItems[2]
                    action3Container.visibility = View.VISIBLE
                    action3Button.visibility = if (action.descriptorId == "Notifications") View.VISIBLE else View.GONE
                    action3Icon.visibility = if (action.descriptorId != "Notifications") View.VISIBLE else View.GONE
                    if (action.descriptorId == "Notifications") {
                        action3Button.refreshDrawable()
                        action3Container.setOnClickListener {
                            action3Button.performClick()
                        }
                    } else {
                        action3Icon.setImageResource(action.iconRes!!)
                        action3Container.setOnClickListener {
                            openNavItem(action)
                        }
                    }
                    action3Text.text = action.title
                    action3Container.isActivated = action.matchesActivity(activity)
                    action3Dot.visibility = if (isActionVisible(action)) View.VISIBLE else View.GONE
                } else {
                    action3Container.visibility = View.GONE
                }
                if (groupItem.secondaryItems.size > 3) {
                    val action = groupItem.secondaryItems[3]
                    action4Container.visibility = View.VISIBLE
                    action4Button.visibility = if (action.descriptorId == "Notifications") View.VISIBLE else View.GONE
                    action4Icon.visibility = if (action.descriptorId != "Notifications") View.VISIBLE else View.GONE
                    if (action.descriptorId == "Notifications") {
                        action4Button.refreshDrawable()
                        action4Container.setOnClickListener {
                            action4Button.performClick()
                        }
                    } else {

                        action4Icon.setImageResource(action.iconRes!!)
                        action4Container.setOnClickListener {
                            openNavItem(action)
                        }
                    }
                    action4Text.text = action.title
                    action4Container.isActivated = action.matchesActivity(activity)
                    action4Dot.visibility = if (isActionVisible(action)) View.VISIBLE else View.GONE
                } else {
                    action4Container.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Drawer header: account text and read-only icon from AccountIconViewHolder, plus logo,
     * services button and a switch to the new account menu. The ibkr icon resource passed is 0, so
     * the icon appears only in read-only mode.
     */
    inner class HeaderViewHolder(parent: ViewGroup) :
        AccountIconViewHolder(
            inflater.inflate(R.layout.nav_menu_header, parent, false),
            this@NavMenuItemsAdapter,
            R.id.account_text,
            R.id.account_type_text,
            R.id.account_icon_readonly,
            R.id.ibkr_icon,
            2131232295,
            0
        ) {
        private val logoCompanyContainer: View = itemView.findViewById(R.id.logo_company_container)
        private val ibText: TextView = itemView.findViewById(R.id.ib_text)
        private val servicesButton: TextView = itemView.findViewById(R.id.servicesButton)
        private val ibIcon: ImageView = itemView.findViewById(R.id.ib_icon)
        private val accountClickArea: LinearLayout = itemView.findViewById(R.id.account_click_area)

        private val newAccountMenuSwitch: View = itemView.findViewById(R.id.new_account_menu_switch)
        private val itemSwitch: SwitchCompat = newAccountMenuSwitch.findViewById(R.id.item_switch)

        init {
            logoCompanyContainer.setOnClickListener(clickListener)
            // Opens AccountActivity at the root unless it is already the current activity; the
            // drawer is closed in both cases.
            accountClickArea.setOnClickListener {
                if (!ActivityCollapser.isSameActivity(activity, AccountActivity::class.java)) {
                    val intent = Intent(activity, AccountActivity::class.java).apply {
                        putExtra("open_in_root", true)
                    }
                    navDrawer.navigateOnMain(AccountFragment::class.java, intent)
                }
                navDrawer.closeDrawerIfOpen()
            }

            LorvaViaServicesFragment.attachToButton(servicesButton, activity.supportFragmentManager)

            // Without a custom logo a fixed image is shown at wrap-content width and the text is
            // hidden. With one, the text shows the default region in paper mode and the server
            // version otherwise, and the custom bitmap replaces the image only in paper mode.
            if (Client.getInstance2().customLogo() == null) {
                ibIcon.setImageResource(2131231312)
                BaseUIUtil.setVisibleOrGone(ibText, false)
                val imageParams = ibIcon.layoutParams as RelativeLayout.LayoutParams
                imageParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                ibIcon.layoutParams = imageParams
            } else {
                BaseUIUtil.setVisibleOrGone(ibText, true)
                ibText.text = if (Control.isPaperMode()) Control.defaultRegion else AppBuildConfig.serverVersion
                if (Control.isPaperMode()) {
                    Client.getInstance2().customLogo()?.let { ibIcon.setImageBitmap(it) }
                }
            }

            // Toggles the switch, disables the legacy menu and recreates the activity, so the menu
            // is rebuilt from scratch.
            newAccountMenuSwitch.setOnClickListener { itemSwitch.toggle(); UiUtil.setLegacyMenuEnabled(false); activity.recreate() }
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        override fun bindItem(item: NavMenuItem?) {
            // bindables is a list, so this check keeps a rebound header from being added twice.
            if (!bindables.contains(this)) {
                bindables.add(this)
            }
            super.bindItem(item)
            LorvaViaServicesFragment.updateButtonVisibility(servicesButton)
        }
    }

    /**
     * Account selector row. It registers for both refreshAll and releaseAll at creation; since
     * releaseAll clears its list, it is released only once unless recreated.
     */
    inner class AccountSelectorViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.account_menu_account_selector, parent, false), this@NavMenuItemsAdapter), Refreshable,
        Releasable {

        private var accountChoicerPanel: AccountChoicerPanel? = null

        private val ivAccountVersion = itemView.findViewById<ImageView>(R.id.ivAccountVersion)
        private val accChooserPanel = itemView.findViewById<ViewGroup>(R.id.accChooserPanel)

        private val tvSingleAccountId = itemView.findViewById<TextView>(R.id.tvSingleAccountNameOrId)
        private val tvAccountCode = itemView.findViewById<TextView>(R.id.tvAccountCode)
        private val accountMenuAccSelectorContainer = itemView.findViewById<ViewGroup>(R.id.accountMenuAccSelectorContainer)

        private val hotKeysOpener = itemView.findViewById<View>(R.id.hotKeysOpener)

        init {
            refreshables.add(this)
            releasables.add(this)
            // Shown only with the legacy menu; the icon is resolved from a theme attribute chosen
            // by whether the account version is lite.
            ivAccountVersion.isVisible = ConfigStorage.instance.isShowLegacyMenu()
            if (ivAccountVersion.isVisible) {
                val iconId = TypedValue()
                val theme = itemView.context.theme
                val iconAttr =
                    if (ConfigStorage.instance.isLiteAccountVersion()) R.attr.lite_account_version_icon else R.attr.pro_account_version_icon
                theme.resolveAttribute(iconAttr, iconId, true)
                ivAccountVersion.setImageResource(iconId.resourceId)
            }
        }

        /**
         * Both release and refresh reactivate the chooser panel if one exists.
         */
        override fun release() {
            activateChooser()
        }

        override fun refresh() {
            activateChooser()
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        /**
         * Missing accounts fall back to empty strings. The code line shows only when it differs
         * from the id: code "A" with id "A" hides it, code "A" with id "B" shows it.
         */
        fun bindItem(item: NavMenuItem?) {
            val accountCode = Control.instance.selectedAccount?.accountCode ?: ""
            val accountId = Control.instance.selectedAccount?.accountId ?: ""
            tvSingleAccountId.isVisible = Control.instance.allocationHolder.isSingleAccount()
            tvSingleAccountId.text = accountId
            tvAccountCode.isVisible = accountCode != accountId
            tvAccountCode.text = accountCode

            if (BaseUIUtil.suppressAutoLogout) {
                hotKeysOpener.visibility = View.GONE
            } else {
                hotKeysOpener.setOnClickListener(this@NavMenuItemsAdapter.clickListener)
            }
            // Order matters: activateChooser runs first and bindAccountChooser then deactivates
            // the panel, so after a bind the chooser stays inactive until refreshAll or releaseAll
            // reactivates it.
            activateChooser()
            bindAccountChooser()
        }

        /**
         * The container is tappable only with several accounts, and a tap opens the chooser's
         * dropdown. The panel is created once per holder with touch disabled, so taps reach the
         * container instead.
         */
        fun bindAccountChooser() {
            accountMenuAccSelectorContainer.isClickable = !Control.instance.allocationHolder.isSingleAccount()
            if (!Control.instance.allocationHolder.isSingleAccount()) {
                accountMenuAccSelectorContainer.setOnClickListener {
                    accountChoicerPanel?.accountChoicerView?.openDropdown()
                }
            }

            val panel = accountChoicerPanel
            if (panel == null) {
                val newPanel = AccountChoicerPanel.createCompact(itemView.context, R.layout.account_selector_account_menu, false, true, null)
                accountChoicerPanel = newPanel
                newPanel.accountChoicerView?.setTouchDisabled(true)
                newPanel.addTo(accChooserPanel)
                newPanel.deactivate()
            } else {
                panel.deactivate()
            }
        }

        fun activateChooser() {
            accountChoicerPanel?.activate()
        }
    }

    inner class ExpandableViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_item_expandable, parent, false), this@NavMenuItemsAdapter) {
        private val navText: TextView = itemView.findViewById(R.id.nav_text)

        private val newBadge: View = itemView.findViewById(R.id.new_badge)

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        /**
         * The item must be a NavMenuGroupItem. The badge shows when any tertiary item of the first
         * child has badge text, or whenever the badge feature is on; a first child of another type
         * hides it.
         */
        fun bindItem(item: NavMenuItem?) {
            val groupItem = item as NavMenuGroupItem
            navText.text = groupItem.getData()?.title
            val firstChild = groupItem.children.firstOrNull()
            if (firstChild is NavMenuGroupItem) {
                val badgeVisible = firstChild.tertiaryItems.any { it.badge?.getText() != null } || AllowedFeatures.navMenuBadge.isEnabled()
                BaseUIUtil.setVisibleOrGone(newBadge, badgeVisible)
            } else {
                BaseUIUtil.setVisibleOrGone(newBadge, false)
            }
        }
    }

    /**
     * The inflated root is itself a RecyclerView, cast directly, that shows the group's tertiary
     * items in a three-column grid through its own nested adapter.
     */
    open inner class ExpandedViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_item_expand, parent, false), this@NavMenuItemsAdapter) {
        private val recyclerView: RecyclerView = itemView as RecyclerView
        private val actions = ExpandedActionsAdapter()

        fun getActions(): ExpandedActionsAdapter {
            return actions
        }

        init {
            recyclerView.layoutManager = GridLayoutManager(activity, 3)
            recyclerView.adapter = actions
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        @CallSuper
        open fun bindItem(item: NavMenuItem?) {
            // Passes the group's own tertiary list; the item must be a NavMenuGroupItem.
            actions.setItems((item as NavMenuGroupItem).tertiaryItems)
        }

        inner class ExpandedActionsAdapter : RecyclerView.Adapter<ExpandedActionsAdapter.ActionViewHolder>() {

            var items: List<NavMenuItem2> = ArrayList()
                @JvmName("assignItems") set

            /**
             * Replaces the list and redraws every cell, since no finer change notification is
             * given.
             */
            fun setItems(value: List<NavMenuItem2>) {
                items = value
                notifyDataSetChanged()
            }

            override fun getItemCount(): Int {
                return items.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
                val view = inflater.inflate(R.layout.nav_menu_action_item, parent, false)
                return ActionViewHolder(view)
            }

            /**
             * A fixed icon resource is set directly; otherwise the item loads its icon
             * asynchronously into this holder's observer. A click first marks a counter badge as
             * seen and then goes through openItem, which subclasses can redirect.
             */
            override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
                val item = items[position]
                val iconRes = item.iconRes
                if (iconRes != null) {
                    holder.imageView().setImageResource(iconRes)
                } else {
                    item.loadIcon(holder.imageView().context, holder.observer())
                }
                holder.textView().text = item.title
                holder.rootView().setOnClickListener {
                    (item.badge as? NavMenuItem2.AbstractCounterItem)?.markSeen()
                    openItem(item)
                }

                // Same dot rule as the other rows: badge text present, or the badge feature on.
                val badgeVisible = item.badge?.getText() != null || AllowedFeatures.navMenuBadge.isEnabled()
                BaseUIUtil.setVisibleOrGone(holder.dotView(), badgeVisible)
            }

            inner class ActionViewHolder(val view: View) :
                RecyclerView.ViewHolder(view) {
                private val icon: ImageView = view.findViewById(R.id.action_icon_image)
                private val text: TextView = view.findViewById(R.id.action_text)
                private val dot: View = view.findViewById(R.id.notification_dot)
                /**
                 * Posts to the icon view so the drawable is applied on that view's thread even
                 * when the load delivers from elsewhere.
                 */
                private val observer: Observer<Drawable?> = Observer { drawable ->
                    icon.post { icon.setImageDrawable(drawable) }
                }

                fun observer(): Observer<Drawable?> {
                    return observer
                }

                fun imageView(): ImageView {
                    return icon
                }

                fun textView(): TextView {
                    return text
                }

                fun dotView(): View {
                    return dot
                }

                fun rootView(): View {
                    return view
                }
            }
        }

        open fun openItem(item: NavMenuItem2) {
            listener?.onItemClick(item)
        }
    }

    /**
     * Basic row with icon, title and optional badge. The view ids come from open getters read
     * during construction, which is why subclasses override them as computed getters only.
     */
    open inner class BasicNavItemViewHolder(i: Int, parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(i, parent, false), this@NavMenuItemsAdapter) {
        private val icon: ImageView = itemView.findViewById(iconId)
        val title: TextView = itemView.findViewById(titleId)
        val badge: TextView? = itemView.findViewById(badgeId)

        open val badgeId: Int get() = R.id.new_badge
        open val titleId: Int get() = R.id.nav_text
        open val iconId: Int get() = R.id.nav_icon_image

        /**
         * Visible when the item's data has badge text or the badge feature is on; a layout without
         * a badge view skips this.
         */
        open fun bindBadge(item: NavMenuGroupItem?) {
            if (badge != null && item != null) {
                BaseUIUtil.setVisibleOrGone(badge, item.data?.badge?.getText() != null || AllowedFeatures.navMenuBadge.isEnabled())
            }
        }

        /**
         * Marks a counter badge as seen before forwarding the data to the listener; null item or
         * data makes the click do nothing.
         */
        open fun clickListenerFor(item: NavMenuGroupItem?): View.OnClickListener {
            return View.OnClickListener {
                item?.data?.let { navItem ->
                    (navItem.badge as? NavMenuItem2.AbstractCounterItem)?.markSeen()
                    listener?.onItemClick(navItem)
                }
            }
        }

        @CallSuper
        open fun bindItem(item: NavMenuItem?) {
            if (item != null) {
                item as NavMenuGroupItem
                title.text = item.data?.title
                val isActive = item.data?.matchesActivity(activity)!!
                itemView.isActivated = isActive

                item.data?.let { navMenuItem2 ->
                    navMenuItem2.iconRes?.let { icon.setImageResource(it) }
                    if (isActive) {
                        navMenuItem2.getTrailingIconRes()?.let { icon.setImageResource(it) }
                    }
                }
                itemView.setOnClickListener(clickListenerFor(item))
                bindBadge(item)
            }
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }
    }

    /**
     * Basic row with a counter badge; the layout defaults to the counter layout when no id is
     * given.
     */
    open inner class PendingTasksViewHolder(parent: ViewGroup, id: Int? = null) :
        BasicNavItemViewHolder(id ?: R.layout.nav_menu_item_basic_with_counter, parent) {

        override fun bindBadge(item: NavMenuGroupItem?) {
            if (badge != null && item != null) {
                val badgeText = item.data?.let { it.badge?.getText() }
                if (badgeText != null) {
                    badge.text = badgeText
                    badge.visibility = View.VISIBLE
                } else if (AllowedFeatures.navMenuBadge.isEnabled()) {
                    // With no badge text and the badge feature on, the badge shows the NEW label
                    // instead of being hidden.
                    badge.setText(R.string.NEW_ALL_CAPS)
                    badge.visibility = View.VISIBLE
                } else {
                    badge.text = null
                    badge.visibility = View.GONE
                }
            }
        }

        /**
         * Puts the PENDING_PORTAL_TASKS flag on the item's own intent object before forwarding it,
         * so that intent keeps the flag afterwards.
         */
        override fun clickListenerFor(item: NavMenuGroupItem?): View.OnClickListener {
            return View.OnClickListener {
                (item?.data?.badge as? NavMenuItem2.AbstractCounterItem)?.markSeen()
                item?.data?.let { navItem ->
                    navItem.intent?.putExtra("PENDING_PORTAL_TASKS", true)
                    listener?.onItemClick(navItem)
                }
            }
        }
    }

    /**
     * Logout row. Its own onItemClick does nothing, so only the logout button triggers the base
     * click behaviour; it registers for rebindAll at creation.
     */
    inner class LogoutViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_item_logout, parent, false), adapter), Rebindable {
        val privacyModeToggleButton: CheckBox = itemView.findViewById(R.id.privacyModeToggleButton)
        private val logoutButton: Button = itemView.findViewById(R.id.logoutButton)
        private val privateHotkeyButton: View = itemView.findViewById(R.id.privateHotkeyButton)

        init {
            logoutButton.setOnClickListener { super.onItemClick() }
            privateHotkeyButton.setOnClickListener(clickListener)
            privacyModeToggleButton.setOnClickListener {
                if (activity != null) {
                    activity.togglePrivacyMode()
                }
            }
            bindables.add(this)
        }

        override fun rebind() {
            refreshState()
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        override fun onItemClick() {
            // Override to do nothing
        }

        fun bindItem(item: NavMenuItem?) {
            refreshState()
        }

        /**
         * The privacy toggle is shown only when logout is allowed; its checked state comes from
         * the activity's isEmpty2.
         */
        fun refreshState() {
            val isLogoutAllowed = ConfigStorage.instance.isLogoutAllowed()
            BaseUIUtil.setVisibleOrGone(privacyModeToggleButton, isLogoutAllowed)
            if (activity != null) {
                privacyModeToggleButton.isChecked = activity.isEmpty2()
            }
        }
    }

    inner class ExcessLiquidityViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_item_ex_liq, parent, false), this@NavMenuItemsAdapter) {
        private val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)

        private val detailsTextView: TextView = itemView.findViewById(R.id.detailsTextView)

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        /**
         * Only ExcessLiquidityMenuItem items are bound; the subtitle falls back to a default
         * string when the annotation has none.
         */
        fun bindItem(item: NavMenuItem?) {
            if (item is ExcessLiquidityMenuItem) {
                val data = item
                ComplianceAnnotationUtil.bindWithResource(
                    data.annotateData,
                    itemView,
                    iconImageView,
                    "SideMenu",
                    R.string.EXCESS_LIQUIDITY_FAQ_TITLE
                )
                detailsTextView.text = data.annotateData.subtitle
                    ?: StringResources.getString(R.string.IMPACT_LOW_EXCESS_LIQUIDITY_DEFAULT_SUBTITLE)
            }
        }
    }

    inner class CompleteApplicationViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_item_complete_application, parent, false), this@NavMenuItemsAdapter) {
        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        fun bindItem(item: NavMenuItem?) {

        }
    }

    /**
     * Paused-session row whose button starts RoRwSwitchLogic with an empty callback.
     */
    inner class SessionPausedViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.paused_session, parent, false), this@NavMenuItemsAdapter) {
        private val buttonLinearLayout = itemView.findViewById<LinearLayout>(R.id.button_linearlayout)

        init {
            buttonLinearLayout.setOnClickListener {
                RoRwSwitchLogic.startWithCallback(activity) { }
            }
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        fun bindItem(item: NavMenuItem?) {
        }
    }

    inner class SpacingViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_item_spacing, parent, false), this@NavMenuItemsAdapter) {
        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        fun bindItem(item: NavMenuItem?) {
        }
    }

    /**
     * Hosts a web app fragment under a fixed tag inside the row's webapp_root container.
     */
    inner class WebAppViewHolder(parent: ViewGroup, private val tag: String, private val fragmentClass: Class<*>) :
        ItemViewHolder(
            inflater.inflate(R.layout.nav_menu_item_webapp, parent, false),
            this@NavMenuItemsAdapter
        ), Releasable {

        private var fragment: RestWebAppFragment<*>? = null

        /**
         * A fragment is created only if none is held and the drawer's start side is visible. When
         * the fragment manager has nothing under the tag, the fragment is added synchronously and
         * the holder registers for release; allowing state loss means the commit does not throw
         * after the activity saved its state.
         */
        fun attachFragment() {
            if (fragment == null && navDrawer.drawerLayout.isDrawerVisible(Gravity.START)) {
                fragment = fragmentClass.newInstance() as RestWebAppFragment<*>
            }
            if (activity.supportFragmentManager.findFragmentByTag(tag) == null) {
                fragment?.let {
                    activity.supportFragmentManager.beginTransaction().add(R.id.webapp_root, it, tag).commitNowAllowingStateLoss()
                }
                releasables.add(this)
            }
        }

        /**
         * Removes the fragment and forgets it, so the next attachFragment creates a fresh
         * instance.
         */
        override fun release() {
            fragment?.let { activity.supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss() }
            fragment = null
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        fun bindItem(item: NavMenuItem?) {
        }
    }

    /**
     * Expanded links row. Its helper is started from init with the intent's extras, and its grid
     * lists menu items named by the helper followed by the helper's own links.
     */
    inner class ExpandedLinksViewHolder(parent: ViewGroup, intent: Intent, private val linksHelper: LinksNavMenuLogic) :
        ExpandedViewHolder(parent), LinksHost {

        init {
            linksHelper.start(this, intent.extras)
        }

        /**
         * True only when the activity has an active controller.
         */
        override fun isLinksViewActive(): Boolean = (activity as? BaseActivity)?.hasActiveController() ?: false

        override fun getActivity(): Activity = this@NavMenuItemsAdapter.activity

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        /**
         * Rebuilds the group's tertiary list in place before the base bind hands it to the grid.
         * Example: linkItems "A" and "B" with only "A" in the menu map, plus two helper links,
         * gives A, link 0 and link 1, the links carrying index 0 and 1.
         */
        override fun bindItem(item: NavMenuItem?) {
            val groupItem = item as NavMenuGroupItem
            groupItem.tertiaryItems.clear()
            val allItems = DefaultNavMenu.getMenuItems(activity, false)
            // Menu items referenced by the links helper
            linksHelper.linkItems.forEach { if (allItems.containsKey(it)) groupItem.tertiaryItems.add(allItems[it]!!) }

            if (linksHelper.isVisible()) {
                val count = linksHelper.getItemCount()
                // Add usual links
                for (i in 0 until count) {
                    groupItem.tertiaryItems.add(
                        NavMenuItem2(
                            linksHelper.getItem(i)?.title(),
                            null,
                            DefaultNavMenu.getIndexFor(linksHelper.getItem(i)?.key),
                            index = i
                        )
                    )
                }
            }
            super.bindItem(item)
        }

        /**
         * An index marks a helper link: state saving is turned off, the drawer closes, and the
         * link opens through the helper, posted via UiPoster when the activity is one. Items
         * without an index go to the listener.
         */
        override fun openItem(item: NavMenuItem2) {
            item.index?.let {
                navDrawer.drawerLayout.setSaveEnabled(false)
                navDrawer.closeDrawerIfOpen()
                if (activity is UiPoster) {
                    val parentActivity: UiPoster = activity as UiPoster
                    parentActivity.post2 { linksHelper.openLink(activity, linksHelper.getItem(it)) }
                } else {
                    linksHelper.openLink(activity, linksHelper.getItem(it))
                }
            } ?: super.openItem(item)
        }

        /**
         * Builds the same list as bindItem but only pushes it to the grid, leaving the group
         * item's tertiary list untouched.
         */
        override fun refreshLinks() {
            val tertiaryItems = mutableListOf<NavMenuItem2>()
            val allItems = DefaultNavMenu.getMenuItems(activity, false)
            // Menu items referenced by the links helper
            linksHelper.linkItems.forEach { if (allItems.containsKey(it)) tertiaryItems.add(allItems[it]!!) }

            if (linksHelper.isVisible()) {
                val count = linksHelper.getItemCount()
                // Add usual links
                for (i in 0 until count) {
                    tertiaryItems.add(
                        NavMenuItem2(
                            linksHelper.getItem(i)?.title(),
                            null,
                            DefaultNavMenu.getIndexFor(linksHelper.getItem(i)?.key),
                            index = i
                        )
                    )
                }
            }
            getActions().setItems(tertiaryItems)
        }
    }

    /**
     * Basic row behaviour with the refer-a-friend layout.
     */
    inner class ReferAFriendViewHolder(i: Int, parent: ViewGroup) : BasicNavItemViewHolder(i, parent)

    /**
     * Banner announcing the menu deprecation; the description has its token replaced and the
     * acknowledge label depends on the special feature.
     */
    inner class DeprecationBannerViewHolder(parent: ViewGroup) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_deprecation_banner, parent, false), this@NavMenuItemsAdapter) {
        private val tvDesc = itemView.findViewById<TextView>(R.id.tvDesc)
        private val ivClose = itemView.findViewById<ImageButton>(R.id.ivClose)
        private val btnAck = itemView.findViewById<Button>(R.id.btnAck)
        private val btnRestoreNavMenu = itemView.findViewById<Button>(R.id.btnRestoreNavMenu)

        init {
            tvDesc.text = LocalizedStrings.replaceTokens(StringResources.getString(R.string.NAV_MENU_DEPRECATION_BANNER_DESC), "\${mobileTws}")
            btnAck.text = StringResources.getString(if (AccessUtils.isSpecialFeatureEnabled()) R.string.LEARN_MORE_TITLE_CASE else R.string.GOT_IT)
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        /**
         * Marks the banner dismissed in config, then fades it out over 500 ms; the listener
         * receives the adapter, the item and whether to restore the old menu. Nothing happens when
         * no config instance is available.
         */
        fun dismiss(item: NavMenuItem, restoreMenu: Boolean = false, follow: Boolean = false) {
            val config = ConfigStorage.instance
            if (null != config) {
                config.setDeprecationBannerDismissed(true)
                itemView.animate().alpha(0f).setDuration(500)
                    .setListener(NavMenuSwitchListener(this@NavMenuItemsAdapter, item, restoreMenu))
            }
        }

        /**
         * The acknowledge, close and restore buttons all dismiss the banner; only restore passes
         * restoreMenu as true.
         */
        fun bindItem(item: NavMenuItem?) {
            item?.let { bannerItem ->
                btnAck.setOnClickListener {
                    dismiss(bannerItem, follow = AccessUtils.isSpecialFeatureEnabled())
                }
                ivClose.setOnClickListener {
                    dismiss(bannerItem)
                }

                btnRestoreNavMenu.setOnClickListener {
                    dismiss(bannerItem, true)
                }
            }
        }
    }

    /**
     * Summary variant that registers for rebindAll, relabels the invested row, hides the chart,
     * cash row and secondary net liquidation label, and shows the cash figure in the buying power
     * row.
     */
    inner class HsbcAccountSummaryViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        adapter: SelectableAdapter<*, *>,
    ) : AccountSummaryBaseViewHolder(inflater, parent, adapter) {
        init {
            bindables.add(this)
            investedLabel.setText(R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED_HSBC)
        }

        override val isButtonEnabled: Boolean get() {
            // Enabled only when all three feature checks pass.
            return HsbcFeatureManager.canSendFinancialOutbound() && HsbcFeatureManager.hasFinancialAccess() && HsbcFeatureManager.canUseHsbc()
        }

        override fun bindChart(
            investedAndCashStackChartGroup: Group,
            investedAndCashStackChartPB: ProgressBar,
            data: ImpactNavigationAccountSummaryItem
        ) {
            investedAndCashStackChartGroup.visibility = View.GONE
        }

        /**
         * The buying power row shows data.cash rather than buying power, hidden when the cash text
         * is blank.
         */
        override fun bindBuyingPower(data: ImpactNavigationAccountSummaryItem) {
            val isBuyingPowerShown = StringUtils.isNotBlank(data.cash)
            if (isBuyingPowerShown)
                buyingPowerValue.text = data.cash
            buyingPowerValue.visibility = if (isBuyingPowerShown) View.VISIBLE else View.GONE
            buyingPowerLabel.visibility = if (isBuyingPowerShown) View.VISIBLE else View.GONE
        }

        override fun bindCashRow(
            cashLabelTV: TextView,
            cashValueTV: TextView,
            primaryTextColor: Int,
            negativeColor: Int,
            data: ImpactNavigationAccountSummaryItem
        ) {
            cashLabelTV.visibility = View.GONE
            cashValueTV.visibility = View.GONE
        }

        override fun bindNetLiqSecondary(netLiqLabelSecTV: View, data: ImpactNavigationAccountSummaryItem) {
            netLiqLabelSecTV.visibility = View.GONE
        }
    }

    /**
     * Summary variant that registers for rebindAll and draws the invested/cash split chart and a
     * signed cash row.
     */
    inner class ImpactAccountSummaryViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>) :
        AccountSummaryBaseViewHolder(inflater, parent, adapter) {
        init {
            bindables.add(this)
        }

        override fun bindChart(
            investedAndCashStackChartGroup: Group,
            investedAndCashStackChartPB: ProgressBar,
            data: ImpactNavigationAccountSummaryItem
        ) {
            // Needs both amounts non-negative and not NaN. Progress is the invested share rounded:
            // invested 300 and cash 100 give 75; both zero give 0; a negative cash amount hides
            // the chart.
            if (!data.investedAmount.isNaN() && data.investedAmount >= 0 &&
                !data.cashAmount.isNaN() && data.cashAmount >= 0
            ) {
                investedAndCashStackChartGroup.visibility = View.VISIBLE
                val splitValue = data.investedAmount + data.cashAmount
                investedAndCashStackChartPB.progress = if (splitValue != 0.0) (data.investedAmount / splitValue * 100).roundToInt() else 0
            } else {
                investedAndCashStackChartGroup.visibility = View.GONE
            }
        }

        override fun bindCashRow(
            cashLabelTV: TextView,
            cashValueTV: TextView,
            primaryTextColor: Int,
            negativeColor: Int,
            data: ImpactNavigationAccountSummaryItem
        ) {
            var cashLabelTextRes: Int
            var cashColor: Int
            // NaN or non-negative cash keeps the normal label and colour; a negative amount
            // switches to the other label and the negative colour. Blank cash text leaves the
            // previous value.
            if (data.cashAmount.isNaN() || data.cashAmount >= 0) {
                cashLabelTextRes = R.string.PORTFOLIO_CASH_ROW_CASH
                cashColor = primaryTextColor
            } else {
                cashLabelTextRes = R.string.IMPACT_NAVMENU_ACCOUNT_CASH_2
                cashColor = negativeColor
            }
            cashLabelTV.setText(cashLabelTextRes)
            cashValueTV.setTextColor(cashColor)
            if (StringUtils.isNotBlank(data.cash))
                cashValueTV.text = data.cash
        }

        /**
         * Shown only for a real, negative net liquidation amount; NaN counts as not negative.
         */
        override fun bindNetLiqSecondary(netLiqLabelSecTV: View, data: ImpactNavigationAccountSummaryItem) {
            netLiqLabelSecTV.visibility =
                if (!data.netLiquidationAmount.isNaN() && data.netLiquidationAmount < 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Nested basic impact row used for basic and two-factor impact items. The item must be a
     * NavMenuBasicItem; a missing icon falls back to ic_impact_help and null details hide the
     * details line.
     */
    open class BasicImpactViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        adapter: SelectableAdapter<*, *>,
        i: Int = R.layout.nav_menu_item_basic_impact
    ) :
        ItemViewHolder(inflater.inflate(i, parent, false), adapter) {
        private val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
        val captionTextView: TextView = itemView.findViewById(R.id.captionTextView)
        val detailsTextView: TextView = itemView.findViewById(R.id.detailsTextView)

        /** The caption and the details line, as subclasses that show their own text reach them. */
        fun titleView(): TextView = captionTextView
        fun subtitleView(): TextView = detailsTextView

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        open fun bindItem(item: NavMenuItem?) {
            val item = item as NavMenuBasicItem
            iconImageView.setImageResource(item.holder.iconRes ?: R.drawable.ic_impact_help)
            captionTextView.text = item.holder.title
            item.holder.details?.let {
                detailsTextView.visibility = View.VISIBLE
                detailsTextView.text = it
            } ?: detailsTextView.let { it.visibility = View.GONE }
        }
    }

    // footnote viewholder
    open class FootnoteViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_item_footnote, parent, false), adapter) {
        private val footnoteTextView: TextView = itemView.findViewById(R.id.footnote_textview)

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        /**
         * The item must be a NavMenuBasicItem; only its title is shown.
         */
        open fun bindItem(item: NavMenuItem?) {
            val item = item as NavMenuBasicItem
            footnoteTextView.text = item.holder.title
        }
    }

    /**
     * Reuses the card list's holder, with the adapter's shared retained BitmapFragment.
     */
    class DebitCardViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>, bitmapFragment: BitmapFragment) :
        CardListAdapter.CardViewHolder(inflater, parent, adapter, bitmapFragment)

    /**
     * Two-factor row. Constraints from a separate layout are applied over the inflated one, and
     * the row itself gets no click handling. Each button asks the adapter to act on
     * adapterPosition at click time, so a row that has been removed only logs.
     */
    class TwoFactorViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>) :
        ItemViewHolder(inflater.inflate(R.layout.nav_menu_item_twofactor, parent, false), adapter) {

        private val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
        private val contentTextView: LinkTextView = itemView.findViewById(R.id.contentTextView)
        private val primaryActionButton: TextView = itemView.findViewById(R.id.primaryActionButton)
        private val secondaryActionButton: TextView = itemView.findViewById(R.id.secondaryActionButton)

        init {
            val constraints = ConstraintSet()
            constraints.load(itemView.context, R.layout.nav_menu_item_twofactor_constraints)
            constraints.applyTo(itemView as ConstraintLayout)

            itemView.setOnClickListener(null)

            val parentAdapter = adapter as NavMenuItemsAdapter
            contentTextView.setPreClickAction(Runnable { parentAdapter.openTwoFactorUrl(adapterPosition) }, true)
            primaryActionButton.setOnClickListener { parentAdapter.handleTwoFactorAction(adapterPosition, true) }
            // When the primary button is hidden, the secondary button shows the item's action text
            // and so fires the primary action; with both buttons shown it fires the secondary one.
            secondaryActionButton.setOnClickListener { parentAdapter.handleTwoFactorAction(adapterPosition, primaryActionButton.visibility == View.GONE) }
        }

        override fun bind(o: Any?) {
            bindItem(o as NavMenuItem?)
        }

        /**
         * The item must be a TwoFactorMenuItem. A nonzero titleId shows two buttons, secondary
         * labelled from titleId and primary showing the action; otherwise only the secondary
         * button shows, carrying the action text.
         */
        fun bindItem(item: NavMenuItem?) {
            val item = item as TwoFactorMenuItem

            iconImageView.setImageResource(item.icon)
            iconImageView.imageTintList = item.iconTint
            contentTextView.text = item.title
            contentTextView.removeLinkUnderlines()

            if (item.titleId != 0) {
                secondaryActionButton.setText(item.titleId)
                primaryActionButton.visibility = View.VISIBLE
                primaryActionButton.text = item.action
            } else {
                secondaryActionButton.text = item.action
                primaryActionButton.visibility = View.GONE
            }
        }
    }
}
