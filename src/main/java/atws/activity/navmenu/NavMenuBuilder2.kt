package atws.activity.navmenu

import android.content.Context
import android.content.Intent
import app.nav.AppFacade
import atws.activity.calendar.CalendarActivity
import atws.activity.calendar.CalendarContainerFragment
import atws.activity.navmenu.accountmenu.AccountMenuItems
import atws.shared.web.WebAppParams
import control.Control
import atws.app.R
import app.logging.StringUtils
import resources.StringResources

/**
 * Builds the items of the new navigation menu: the main screens first, then the account items,
 * each under its key. It remembers whether the second-factor banking entry made it into the menu.
 */
object NavMenuBuilder2 {

    private const val LORVAVIA_KEY = "LORVAVIA_BANKING"
    private const val TWO_FACTOR_KEY = "ACCOUNT_MENU_TWO_FACTOR"

    /**
     * True when the last build offered the second-factor banking or two-factor entry.
     */
    @JvmStatic
    var isLorvaViaMenuAdded: Boolean = false
        private set

    private var lastItems: Map<String, NavMenuItem2> = emptyMap()

    @JvmStatic
    fun buildMenuItems2(context: Context): Map<String, NavMenuItem2> {
        val items = LinkedHashMap<String, NavMenuItem2>()
        items.putAll(AccountMenuItems.buildHomeMenuItems(context))
        for ((key, item) in AccountMenuItems.buildAccountMenuItems(context)) {
            if (!items.containsKey(key)) {
                items[key] = item
            }
        }
        // the Trade section's actions (ExpandedMenuIds), each run by NavMenuHandler.handleExtras on its extra
        putTradeItem(context, items, "BUY_ORDER", R.string.BUY, R.drawable.ic_impact_order_buy_inverse)
        putTradeItem(context, items, "SELL_ORDER", R.string.SELL, R.drawable.ic_impact_order_sell_inverse)
        putTradeItem(context, items, "BOOK_TRADER", R.string.BOOK_TRADER, R.drawable.ic_trade_markets)
        putTradeItem(context, items, "OPTIONS", R.string.OPTIONS, R.drawable.ic_impact_order_options)
        putTradeItem(context, items, "CLOSE_CURRENCIES", R.string.CLOSE_CURRENCY_BALANCES, R.drawable.ic_close_currency)
        // the drawer's own items that NavMenuBuilder names: news (the news web app, opened on its own), trade worldwide
        // (with its new-badge), the calendar (in the root screen, as NavMenuBlankActivity maps it)
        items["SEARCHABLE_NEWS"] = NavMenuItem2(StringResources.getString(R.string.NEWS), null, R.drawable.ic_statements,
            AppFacade.getActivityProvider().createNewsIntent(context, WebAppParams()).putExtra("no_collapse", "true"))
        items["TRADE_WORLDWIDE"] = NavMenuItem2(StringResources.getString(R.string.TRADE_WORLDWIDE), null, R.drawable.ic_globe,
            AppFacade.getDialogProvider().createIntent(context), NavMenuItem2.TradeWorldwideItem())
        items["CALENDAR"] = NavMenuItem2(StringResources.getString(R.string.CALENDAR), null, R.drawable.ic_recurring_investments,
            Intent(context, CalendarActivity::class.java).putExtra("atws.activity.webapp.url.data", WebAppParams()),
            activityClass = CalendarContainerFragment::class.java)
        // the drawer's web apps that NavMenuBuilder names, each where the session offers it: the financial lens and the
        // impact lens (the lens factory's market and home screens), the chat assistant (the host's bot screen)
        val features = Control.instance().authStore()
        if (features.isFinancialLensAllowed) {
            items["FIN_LENS"] = NavMenuItem2(StringResources.getString(R.string.FIN_LENS), null, R.drawable.solvalix,
                AppFacade.getPopupFactory().createMarketIntent(context).putExtra("no_collapse", "true"))
        }
        if (features.isImpactDashboardShown) {
            items["IMPACT_LENS"] = NavMenuItem2(StringResources.getString(R.string.IMPACT_LENS), null, R.drawable.ic_impact,
                AppFacade.getSsoIntents().createIntent(context).putExtra("no_collapse", "true"))
        }
        if (features.isIbotEnabled) {
            items["IB_BOT"] = NavMenuItem2(StringResources.getString(R.string.IBOT), null, R.drawable.ic_message_center,
                Intent(context, AppFacade.getInstance().getBotActivity()).putExtra("no_collapse", "true"))
        }
        isLorvaViaMenuAdded = items.containsKey(LORVAVIA_KEY) || items.containsKey(TWO_FACTOR_KEY)
        lastItems = items
        return items
    }

    private fun putTradeItem(context: Context, items: MutableMap<String, NavMenuItem2>, name: String, title: Int, icon: Int) {
        items[name + "_EXPANDED"] = BaseNavMenu2.createNavItemWithExtra(context, StringResources.getString(title), null, icon, null, null,
            name + "_EXPANDABLE", name + "_EXPANDABLE")
    }

    /**
     * The icon of the menu item that opens the given link (its links descriptor id or its key), the
     * plain link icon when no item of the last build does, 0 for no link.
     */
    @JvmStatic
    fun getIconResForLink(link: String?): Int {
        if (StringUtils.isEmpty(link)) {
            return 0
        }
        val item = lastItems[link] ?: lastItems.values.firstOrNull { candidate ->
            StringUtils.equals(candidate.getLinksDescriptor()?.linkId(), link) || StringUtils.equals(candidate.descriptorId, link)
        }
        return item?.iconRes ?: R.drawable.link_icon
    }
}
