/*
 * Builds and maintains the account-side navigation drawer menu. createMenuItems turns the holder
 * from DefaultNavMenu.getMenuItems into an ordered list of typed group items, and keeps references
 * to the selector, summary, order-management and alerts rows so later events can redraw only those
 * rows. While shown, the menu listens for account changes and trade launchpad updates, but it
 * listens for portfolio totals only while the drawer is open. Partition, totals and visibility
 * callbacks are run on the UI thread through companion helpers, which call notifyItemChanged on
 * the stored items.
 */
package atws.activity.navmenu.accountmenu

import account.Account
import account.AccountFilter
import android.app.Activity
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import atws.activity.base.BaseActivity
import atws.activity.navmenu.BaseNavMenu
import atws.activity.navmenu.DefaultNavMenu
import atws.activity.navmenu.NavMenuGroupItem
import atws.activity.navmenu.NavMenuItem
import atws.activity.portfolio.PortfolioTotalsManager
import atws.activity.portfolio.PortfolioTotalsManager.PortfolioTotalsListener
import atws.app.R
import atws.shared.app.BaseTwsPlatform
import atws.shared.util.LinksUtils
import control.Control
import control.LinksCache
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinksDescriptor
import app.logging.StringUtils
import permissions.PermissionChecker
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import portfolio.RecentQuotesCounters
import portfolio.TradeLaunchpadManager
import splitmode.SplitModeUtils
import utils.CommonUtils2
import utils.FeaturesHelper

class AccountMenuNavMenu(view: View, private val containerActivity: BaseActivity) : BaseNavMenu(view, containerActivity), PortfolioTotalsListener, portfolio.TotalsRefreshListener {

    private var headerItem: NavMenuItem? = null
    private var accountSelectorItem: NavMenuItem? = null
    private var orderManagementItem: NavMenuItem? = null
    private var alertsItem: NavMenuItem? = null
    /**
     * Created once and reused by later createMenuItems calls, so partition data already loaded
     * into it is kept when the list is rebuilt.
     */
    private var accountSummaryItem: AccountMenuNavItem? = null

    /**
     * Last account passed to updateAccount, compared there to skip redundant refreshes.
     */
    private var currentAccount: Account? = null

    /**
     * Kotlin runs initialisers in declaration order, so this runs before accountChangeListener
     * below is assigned; setupDrawerListener must not touch that field.
     */
    init {
        setupDrawerListener()
    }

    /**
     * Always forces an update, so a notification for the same account still redraws the header and
     * selector rows.
     */
    private val accountChangeListener = AccountFilter { account: Account? -> onAccountUpdated(this, account) }

    private fun setupDrawerListener() {
        addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {
                // Totals are consumed only while the drawer is open; closing it removes the
                // listener again.
                PortfolioTotalsManager.addListener(this@AccountMenuNavMenu, PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS)
            }

            override fun onDrawerClosed(drawerView: View) {
                PortfolioTotalsManager.removeListener(this@AccountMenuNavMenu)
            }

            override fun onDrawerStateChanged(newState: Int) {}
        })
    }

    /**
     * Listener management happens in onShow, onHide and the drawer callbacks instead of here.
     */
    override fun subscribeUpdates() = Unit

    override fun unsubscribeUpdates() = Unit

    override fun onHide() {
        super.onHide()
        // These listeners are detached while hidden and re-attached in onShow.
        Control.getInstance().removeAccountListener(accountChangeListener)
        PortfolioTotalsManager.removeListener(this)
        TradeLaunchpadManager.getInstance().removeListener(this)
    }

    override fun onShow() {
        super.onShow()
        Control.getInstance().addAccountListener(accountChangeListener)
        // If the drawer is already open when the menu is shown again, onDrawerOpened will not
        // fire, so totals listening is restored here.
        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
            PortfolioTotalsManager.addListener(this, PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS)
        }
        TradeLaunchpadManager.getInstance().addListener(this)
        // Not forced, so the menu refreshes only when the selected account differs from
        // currentAccount.
        updateAccount(Control.getInstance().selectedAccount, false)
    }

    override fun onMenuRefresh() = Unit

    override fun onPartitionUpdated(partition: Partition) {
        super<PortfolioTotalsListener>.onPartitionUpdated(partition)
        notifyPartitionChanged(partition)
    }

    override fun createMenuItems(activity: Activity?, isLive: Boolean): MutableList<NavMenuItem> = mutableListOf<NavMenuItem>().also { items ->
        activity ?: return mutableListOf<NavMenuItem>()
        val menuItemsHolder = DefaultNavMenu.getMenuItems(activity, isLive)

        // Items are added in display order, and keys missing from the holder are skipped. The
        // selector, order-management and alerts rows are also stored for targeted redraws.
        accountSelectorItem = menuItemsHolder["ACCOUNT_SELECTOR"]?.let {
            NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_SELECTOR, it).also { item -> items.add(item) }
        }
        menuItemsHolder["SESSION_PAUSED"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.SESSION_PAUSED, it)) }
        // The banner row carries no holder data; the key only has to be present.
        menuItemsHolder["NAV_MENU_DEPRECATION_BANNER"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.NAV_MENU_DEPRECATION_BANNER, null)) }
        menuItemsHolder["ACCOUNT_SUMMARY"]?.let {
            accountSummaryItem = accountSummaryItem ?: AccountMenuNavItem()
            items.add(accountSummaryItem!!)
        }
        menuItemsHolder["PENDING_PORTAL_TASKS"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it)) }
        menuItemsHolder["DEBUG"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it)) }
        menuItemsHolder["EVENT_TRADER"]?.let { eventTraderItem ->
            val type = when (FeaturesHelper.instance().isForecastTraderEnabled()) {
                false -> NavMenuItem.Type.ACCOUNT_MENU_PROMINENT_REDIRECT_ITEM
                else -> NavMenuItem.Type.ACCOUNT_MENU_FORECAST_TRADER
            }
            items.add(NavMenuGroupItem(type, eventTraderItem))
        }
        menuItemsHolder["TRANSFERS"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_COLOR_DOT_ITEM, it)) }
        orderManagementItem = menuItemsHolder["ORDER_MANAGEMENT"]?.let {
            NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it).also { item -> items.add(item) }
        }
        menuItemsHolder["LORVAVIA_BANKING"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it)) }
        alertsItem = menuItemsHolder["ALERTS"]?.let {
            NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it).also { item -> items.add(item) }
        }
        menuItemsHolder["CONFIG"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_COLOR_DOT_ITEM, it)) }
        menuItemsHolder["CRYPTO_PLUS"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it)) }

        menuItemsHolder["MESSAGE_CENTER"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it)) }
        menuItemsHolder["ACCOUNT_MENU_TWO_FACTOR"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it)) }
        // This row goes through the links check with ignoreLinks true, so any available link of
        // that type is enough to show it.
        menuItemsHolder["STATEMENTS_AND_TAX"]?.let { addLinksItemIfAvailable(items, NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it), LinksDescriptor.STATEMENTS_AND_TAX, true) }
        menuItemsHolder["HELP_AND_FEEDBACK"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it)) }
        menuItemsHolder["FRIEND_REFERRAL"]?.let {
            items.add(NavMenuGroupItem(NavMenuItem.Type.FRIEND_REFERRAL, it))
        }
        addAdsItems(items)
        // When LOG_OUT is present, it adds a spacing row and a footer with null data instead of a
        // row built from the LOG_OUT entry.
        menuItemsHolder["LOG_OUT"]?.let { items.add(NavMenuGroupItem(NavMenuItem.Type.SPACING, null)); items.add(NavMenuGroupItem(NavMenuItem.Type.FOOTER, null)) }
    }

    override fun getLayoutId(): Int = R.layout.drawer_layout

    override fun refresh() {
        super.refresh()
        // refreshToolbarIcons is called once per toolbar, so an activity with no toolbars gets no
        // icon refresh.
        containerActivity.let { activity ->
            activity.toolbars.forEach {
                activity.refreshToolbarIcons()
            }
        }
    }

    // Adds the item when the cached links allow it; otherwise requests the links and refreshes the menu once they arrive.
    fun addLinksItemIfAvailable(items: MutableList<NavMenuItem>, item: NavMenuItem, linksDescriptor: LinksDescriptor, ignoreLinks: Boolean) {
        // The type name is the key both for the cache lookup and for the map the callback
        // receives.
        val linksType = linksDescriptor.linkType().typeName()
        val mainLink = linksDescriptor.linkId()
        val callback = object : LinkAvailabilityListener {
            override fun onLinksFailed(errorType: String?) {
                CommonUtils2.logError("Failed to get links for $linksType. Reason: ${StringUtils.notNull(errorType)}")
            }

            override fun onLinksLoaded(links: MutableMap<String, MutableList<LinkInfo>>) {
                links[linksType]?.apply {
                    // This uses the same test as the cache path below: with ignoreLinks, any
                    // available link qualifies; otherwise a URL must match mainLink. On failure
                    // the error is only logged and the row stays absent.
                    if ((ignoreLinks && any { it.isAvailable() }) || LinksUtils.anyUrlMatches(this, mainLink)) {
                        refresh()
                    }
                }
            }
        }

        LinksCache.getInstance().apply {
            // Only a missing cache entry triggers a request. If an entry exists but no link passes
            // the test, the row is left out and nothing is requested.
            links[linksType]?.also {
                if ((ignoreLinks && it.any { link -> link.isAvailable() }) || LinksUtils.anyUrlMatches(it, mainLink)) {
                    items.add(item)
                }
            } ?: run {
                PermissionChecker.requestLinks(linksDescriptor.linkType(), callback)
            }
        }

    }

    override fun onPortfolioTotalsRefresh(state: RecentQuotesCounters.CounterState?) {
        // Totals can be delivered off the UI thread, so the row redraw is posted.
        BaseTwsPlatform.runOnUiThread(Runnable {
            refreshNavItems(this)
        })
    }

    fun updateAccount(account: Account?, force: Boolean = false) {
        // For example, calling with the account already held and force false does nothing, while
        // the account listener's forced call redraws even in that case.
        if (force || currentAccount != account) {
            currentAccount = account
            refresh()
            headerItem?.run { notifyItemChanged(this) }
            accountSelectorItem?.run { notifyItemChanged(this) }
        }
    }

    fun notifyPartitionChanged(partition: Partition) {
        // Partition updates are applied on the UI thread because applyPartitionChange touches
        // adapter rows.
        val r = Runnable { applyPartitionChange(this, partition) }
        containerActivity.runOnUiThread(r)
    }

    override fun onVisibilityUpdated(visible: Boolean) {
        super<PortfolioTotalsListener>.onVisibilityUpdated(visible)

        val r = Runnable { refreshSummaryItem(this) }
        // In the split-mode left activity the refresh runs synchronously; otherwise it is posted
        // with runOnUiThread.
        if (SplitModeUtils.isSplitModeLeftActivity()) {
            r.run()
        } else {
            containerActivity.runOnUiThread(r)
        }
    }

    companion object {
        fun onAccountUpdated(menu: AccountMenuNavMenu, account: Account?) {
            menu.updateAccount(account, true)
        }

        internal fun applyPartitionChange(menu: AccountMenuNavMenu, partition: Partition) {
            menu.accountSummaryItem?.run {
                // A null or true visibility loads the partition; only an explicit false marks the
                // row loaded without data. The row is then notified with Unit as a payload, unlike
                // the other redraws.
                if (PortfolioTotalsManager.isVisible != false) {
                    loadFromPartition(partition)
                } else {
                    markLoaded()
                }
                menu.notifyItemChanged(this, Unit)
            }
        }

        private fun refreshNavItems(menu: AccountMenuNavMenu) {
            // A totals refresh redraws only the order-management and alerts rows, and only if they
            // exist.
            menu.orderManagementItem?.run {
                menu.notifyItemChanged(this)
            }
            menu.alertsItem?.run {
                menu.notifyItemChanged(this)
            }
        }

        private fun refreshSummaryItem(menu: AccountMenuNavMenu) {
            // The whole menu is refreshed before the summary row is redrawn.
            menu.refresh()
            menu.accountSummaryItem?.run {
                menu.notifyItemChanged(this)
            }
        }
    }
}
