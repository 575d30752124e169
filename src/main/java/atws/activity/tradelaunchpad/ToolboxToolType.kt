package atws.activity.tradelaunchpad

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import atws.app.R
import control.AllowedFeatures
import resources.StringResources
import utils.FeaturesHelper

/**
 * The tools of the trade launchpad's toolbox, in the order the grid shows them. Buy and sell have
 * their own tiles; the others share the tool tile with a label and, where one exists, an icon.
 */
enum class ToolboxToolType(@StringRes private val labelRes: Int?, @DrawableRes val iconRes: Int?, private val isNew: Boolean = false) {
    BUY(R.string.BUY, null),
    SELL(R.string.SELL, null),
    OPTION_CHAIN(R.string.OPTION_CHAIN, R.drawable.ic_rows_options_detailed),
    OPTION_WIZARD(R.string.OPTION_WIZARD, null),
    STOCK_SCANNER(R.string.STOCK_SCANNER, null),
    ADVANCED_SCANNER(R.string.ADVANCED_SCANNER, null),
    ADVANCED_SCREENER(R.string.SCREENER, null),
    EVENT_CALENDAR(R.string.CALENDAR, null),
    RECURRING_INVESTMENT(R.string.recurring_investment, R.drawable.ic_recurring_investment),
    BOOK_TRADER(R.string.BOOK_TRADER, null),
    EVENT_TRADER(R.string.EVENT_TRADER, R.drawable.ic_event_trader, isNew = true),
    TAX_OPTIMIZER(R.string.TAX_OPTIMIZER, R.drawable.ic_change_tax_lots),
    CRYPTO_PLUS(R.string.CRYPTO_PLUS, R.drawable.ic_crypto),
    CONNECTIONS(R.string.CONNECTIONS, null),
    IPO_SUBSCRIPTIONS(R.string.ipoSubscriptionTitle, null),
    ASK_IBOT(R.string.IBOT, null),
    TRADING_ASSISTANT(R.string.TRADING_ASSISTANT, null, isNew = true),
    TRADING_SETTINGS(R.string.trading_settings_title, R.drawable.ic_settings),
    IA_PORTFOLIOS(R.string.IA_PORTFOLIOS, null);

    /**
     * The tile's label; null while the tool has no text resource yet.
     */
    val string: String?
        get() = labelRes?.let { StringResources.getString(it) }

    /**
     * Long labels may wrap to a second line; buy and sell stay on one.
     */
    fun maxLines(): Int = if (this == BUY || this == SELL) 1 else 2

    fun showNewLabel(): Boolean = isNew

    /**
     * Whether the user can open this tool now; tools behind a feature or a permission are left out
     * of the grid otherwise.
     */
    fun isAvailable(): Boolean {
        val features = FeaturesHelper.getInstance()
        return when (this) {
            EVENT_TRADER -> features.isEventTraderEnabled || features.isEventTraderSsoEnabled
            TAX_OPTIMIZER -> AllowedFeatures.isTaxOptimizerWebappAllowed()
            IA_PORTFOLIOS -> AllowedFeatures.allowInteractiveAdvisors()
            else -> true
        }
    }

    companion object {
        @JvmStatic
        fun availableTools(): List<ToolboxToolType> = entries.filter { it.isAvailable() }
    }
}
