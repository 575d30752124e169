/*
 * Builds the keyed maps of NavMenuItem2 entries behind the home navigation and the account menu.
 * buildAccountMenuItems first copies everything from buildHomeMenuItems. It then adds entries that
 * are gated on session state, account access rights, feature flags, login state and stored
 * configuration. Each entry acts through an intent, an activity class, an SSO action, a link
 * descriptor or an onClick. The onClick handlers look up the current top activity only when they
 * run. The badge objects recompute their text from manager state on every getText call, but titles
 * and conditions are fixed when the map is built, so a rebuild is needed to reflect changes.
 */
package atws.activity.navmenu.accountmenu

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import AlvoVik.LorvaViaClient
import app.action.BaseModel
import app.attrs.Client
import app.contracts.SecurityType
import app.http2.CqeManager
import app.intro.FeatureIntroDescriptor
import app.launcher.StartupIntentHolder
import app.nav.AppFacade
import atws.activity.account.AccountActivity
import atws.activity.base.BaseActivity
import atws.activity.closeallpositions.CloseAllPositionsActivity
import atws.activity.config.SettingsActivity
import atws.activity.debug.DebugActivity
import atws.activity.deposit.DepositBottomSheetFragment
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment
import atws.activity.homepage.HomepageActivity
import atws.activity.homepage.HomepageFragment
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthActivity
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthController
import atws.activity.lorvavia.directdebit.LorvaViaDdActivity
import atws.activity.jaltavio.TransactionHistoryFragment
import atws.activity.navmenu.NavMenuItem2
import atws.activity.portfolio.PortfolioContainerActivity
import atws.activity.portfolio.PortfolioContainerFragment
import atws.activity.portfolio.PortfolioPages
import atws.activity.quotes.simplified.WatchlistSelectorFragment
import atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment
import atws.activity.transfers.TransfersPageActivity
import atws.activity.melneno.restapiwebapp.markets.MarketsWebAppContainerFragment
import atws.app.R
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.config.SettingScreen
import atws.shared.activity.config.SettingsBuilder
import atws.shared.app.BaseClient
import atws.shared.options.OptionsUtils
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.UserPersistentStorage
import atws.shared.selectcontract.RedirectTarget
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder
import atws.shared.transactionhistory.TransactionHistoryMode
import resources.StringResources
import atws.shared.util.SelectContractIntents
import control.AllowedFeatures
import control.Control
import ibkeyplatform.LorvaViaIntents
import lorvavia.platform.LorvaViaPlatformAccessor
import links.LinkType
import links.LinksDescriptor
import portfolio.TradeLaunchpadManager
import cardmodel.DebitCardModel
import ssoserver.SsoAction
import utils.AccessUtils
import utils.ConfigHolder
import utils.FeaturesHelper
import utils.FeaturesHelper.ABStrings.ForecastTraderLabels
import utils.OrderUiUtils

/**
 * Menu items shown in Account Screen
 */
object AccountMenuItems {

    /**
     * Returns the primary destinations (home, portfolio, trade, search, watchlists, markets,
     * transaction history), keyed by fixed string names. Most entries pair an intent with a
     * fragment class and a tagIconResId. The account menu reuses these same entries through
     * buildAccountMenuItems.
     */
    fun buildHomeMenuItems(context: Context): Map<String, NavMenuItem2> {
        // LinkedHashMap keeps insertion order, so iterating the result yields the entries in the
        // order they are added below.
        val items = LinkedHashMap<String, NavMenuItem2>()

        // The homepage entry exists only when isHomeSupported returns true, so callers must handle
        // a missing HOMEPAGE key.
        if (HomepageFragment.isHomeSupported()) {
            items["HOMEPAGE"] = NavMenuItem2(
                title = StringResources.getString(R.string.HOMEPAGE),
                subtitle = StringResources.getString(R.string.HOMEPAGE_SHORT),
                iconResId = R.drawable.home_outlined,
                intent = Intent(context, HomepageActivity::class.java).apply {
                    // The extra's value repeats its own key, so a receiver can test for the
                    // extra's presence by name.
                    putExtra("HOMEPAGE_EXTRA", "HOMEPAGE_EXTRA")
                    putExtra("open_in_root", true)
                },
                activityClass = HomepageFragment::class.java,
                descriptorId = "Home page",
                tagIconResId = R.drawable.home_filled
            )
        }
        items["PORTFOLIO"] = NavMenuItem2(
            title = StringResources.getString(R.string.PORTFOLIO),
            subtitle = StringResources.getString(R.string.PORTFOLIO_SHORT),
            iconResId = R.drawable.portfolio_outlined,
            intent = Intent(context, PortfolioContainerActivity::class.java)
                .apply {
                    putExtra("open_in_root", true)
                },
            activityClass = PortfolioContainerFragment::class.java,
            descriptorId = "Portfolio",
            tagIconResId = R.drawable.portfolio_filled
        )

        // TRADE carries no intent, only a fragment class and descriptor, so opening it depends on
        // activityClass alone.
        items["TRADE"] = NavMenuItem2(
            title = StringResources.getString(R.string.TRADE_VERB),
            subtitle = StringResources.getString(R.string.TRADE_VERB_SHORT),
            iconResId = R.drawable.trade,
            activityClass = TwsTradeLaunchpadFragment::class.java,
            descriptorId = "TradeLaunchpad"
        )

        run {
            // search everything except the type used for the quote search itself
            val secTypes = ArrayList(SecurityType.getAllTypes())
            // A one-element array is passed as the quote-search types, holding the string form of
            // the single excluded type.
            val searchQuote: Array<String?> = arrayOfNulls(1)

            val secTypeToUse = SecurityType.INDEX
            // For example, if getAllTypes gave STK, OPT and IND, secTypes becomes STK and OPT, and
            // searchQuote holds only INDEX's string.
            secTypes.remove(secTypeToUse)
            searchQuote[0] = secTypeToUse.toString()

            val title = StringResources.getString(R.string.SEARCH)
            // Title and subtitle read the same SEARCH string.
            val subTitle = StringResources.getString(R.string.SEARCH)
            // Builds a company-search intent with the default redirect target and regular combo
            // startup mode, with the remaining types joined into one code string.
            val i = SelectContractIntents.createCompanySearchRedirectIntent(
                context, searchQuote, SecurityType.joinCodes(secTypes),
                RedirectTarget.DEFAULT, OptionsUtils.ComboWebAppStartupMode.REGULAR
            )
            // open_in_root is a boolean while no_collapse is the string "true", matching how the
            // other entries set these extras.
            i.putExtra("open_in_root", true)
            i.putExtra("no_collapse", "true")
            i.putExtra("atws.intent.collapse.stack.on.done", true)
            items["SEARCH"] = NavMenuItem2(
                title = title,
                subtitle = subTitle,
                iconResId = R.drawable.ic_impact_search,
                intent = i,
                descriptorId = "Search"
            )
        }
        items["QUOTES"] = NavMenuItem2(
            title = StringResources.getString(R.string.WATCHLISTS),
            subtitle = StringResources.getString(R.string.WATCHLISTS_SHORT),
            iconResId = R.drawable.watchlist_outlined,
            intent = Intent(context, AppFacade.alertIntents().watchlistActivity())
                .apply {
                    putExtra("open_in_root", true)
                },
            activityClass = WatchlistSelectorFragment::class.java,
            descriptorId = "Watchlists",
            tagIconResId = R.drawable.ic_watchlist_selected
        )
        // The intent's component class comes from calling javaClass on the result of
        // marketsActivity().
        items["MARKETS"] = NavMenuItem2(
            title = StringResources.getString(R.string.MARKETS),
            subtitle = StringResources.getString(R.string.MARKETS_SHORT),
            iconResId = R.drawable.markets_outlined,
            intent = Intent(context, AppFacade.alertIntents().marketsActivity().javaClass)
                .apply {
                    putExtra("open_in_root", true)
                },
            activityClass = MarketsWebAppContainerFragment::class.java,
            descriptorId = "Markets",
            tagIconResId = R.drawable.markets_filled
        )
        // The builder is created with null and set to order-management mode, opened in the root
        // container, and marked transparent before being turned into an intent.
        items["TRANSACTION_HISTORY"] = NavMenuItem2(
            title = StringResources.getString(R.string.ORDER_MANAGEMENT_),
            subtitle = StringResources.getString(R.string.ORDER_MANAGEMENT_SHORT),
            iconResId = R.drawable.ic_transactions,
            intent = TransactionHistoryIntentBuilder(null).setMode(TransactionHistoryMode.ORDER_MANAGEMENT)
                .setOpenInRootContainer(true)
                .setTransparent(true)
                .toIntent(context)
                .apply {
                    putExtra("no_collapse", "true")
                },
            activityClass = TransactionHistoryFragment::class.java,
            descriptorId = "TradesAndTrades",
            sectionKey = "noFilter"
        )
        return items
    }

    /**
     * Returns the full account menu. Entries are added under fixed keys, and a later put with the
     * same key would replace an earlier one. Keys whose conditions fail are simply absent, so
     * callers must look up each key and handle missing ones.
     */
    fun buildAccountMenuItems(context: Context): Map<String, NavMenuItem2> {
        // A plain HashMap has no defined iteration order, so the order built by buildHomeMenuItems
        // is not kept here, and entries must be read by key.
        val items = HashMap<String, NavMenuItem2>()

        items.putAll(buildHomeMenuItems(context))

        // Several keys, such as this one, SESSION_PAUSED, ACCOUNT_SUMMARY, the deprecation banner
        // and LOG_OUT, get a default NavMenuItem2. For these, the presence of the key is the
        // information carried.
        items["ACCOUNT_SELECTOR"] = NavMenuItem2()

        run {
            // SESSION_PAUSED appears only while BaseClient reports a paused session at build time.
            if (BaseClient.getInstance().isSessionPaused) {
                items["SESSION_PAUSED"] = NavMenuItem2()
            }
        }

        run {
            items["ACCOUNT_SUMMARY"] = NavMenuItem2()
        }

        // When the balances portfolio page is enabled, the entry targets
        // PortfolioContainerFragment. The bare Intent carries only the tabbed page name taken from
        // BALANCES.symbol().
        val pagedBalances = PortfolioPages.BALANCES
        if (PortfolioPages.pageEnabled(pagedBalances)) {
            val extraData = Intent()
            extraData.putExtra("atws.activity.tabbed.page.name", pagedBalances.symbol())
            items["ALL_BALANCES"] = NavMenuItem2(
                title = StringResources.getString(R.string.ALL_BALANCES),
                subtitle = null,
                intent = extraData,
                activityClass = PortfolioContainerFragment::class.java
            )
        } else {
            // Otherwise ALL_BALANCES falls back to launching AccountActivity directly. Neither
            // branch sets an icon.
            items["ALL_BALANCES"] = NavMenuItem2(
                title = StringResources.getString(R.string.ALL_BALANCES),
                subtitle = null,
                intent = Intent(context, AccountActivity::class.java)
                    .apply {
                        putExtra("no_collapse", "true")
                    })
        }

        // The transfers badge shows "SHOW" only when the server feature DEPOSIT_CRYPTO is enabled,
        // as computed in depositCryptoBadge.
        items["TRANSFERS"] = NavMenuItem2(
            title = StringResources.getString(R.string.TRANSFERS_SUBTITLE),
            subtitle = StringResources.getString(R.string.TRANSFERS),
            iconResId = R.drawable.ic_arrows_transfer,
            intent = Intent(context, TransfersPageActivity::class.java)
                .apply {
                    putExtra("no_collapse", "true")
                },
            badge = depositCryptoBadge
        )

        if (AccessUtils.hasFinancialInbound()) {
            // Deposit has no intent and opens a bottom sheet through a function reference,
            // resolved against the top activity at click time.
            items["DEPOSIT_FUNDS"] = NavMenuItem2(
                title = StringResources.getString(R.string.DEPOSIT_FUNDS),
                onClick = ::openDepositSheet
            )
        }

        if (AccessUtils.hasFinancialOutbound()) {
            // Withdraw carries no intent or onClick, only a link type and a links descriptor for
            // the transfer-funds withdrawal.
            items["WITHDRAW_FUNDS"] = NavMenuItem2(
                title = StringResources.getString(R.string.WITHDRAW),
                iconResId = R.drawable.ic_shortcuts_withdraw,
                trailingInfo = LinkType.WITHDRAW,
                linksDescriptor = LinksDescriptor.TRANSFER_FUNDS_WITHDRAWAL
            )
        }

        // Convert is offered only when the financial account is writable, while
        // close-all-positions below needs the account to be active.
        if (AccessUtils.isFinancialAccountWritable()) {
            items["CONVERT_CURRENCY"] = NavMenuItem2(
                title = StringResources.getString(R.string.CONVERT),
                iconResId = R.drawable.ic_convert_actionbtn,
                onClick = ::openConvertCurrencySheet
            )
        }

        if (AccessUtils.isFinancialAccountActive()) {
            items["CLOSE_ALL_POSITIONS"] = NavMenuItem2(
                title = StringResources.getString(R.string.CLOSE_POSITIONS),
                iconResId = R.drawable.ic_close_positions_unavailable_cropped,
                onClick = { openCloseAllPositions(context) }
            )
        }

        // Both the stored debug-nav setting and the config holder's debug flag must be true. The
        // title is a literal, not a string resource.
        if (
            ConfigStorage.instance.isDebugNavEnabled &&
            ConfigHolder.instance().isDebugEnabled
        ) {
            items["DEBUG"] = NavMenuItem2(
                title = "Debug",
                iconResId = R.drawable.ic_debug,
                intent = Intent(context, DebugActivity::class.java).apply {
                    putExtra("no_collapse", "true")
                },
                descriptorId = "DebugSettings"
            )
        }

        // Event trader has two forms. With prediction markets enabled, it is a root intent with a
        // "new" badge. Otherwise it is an SSO action with a different title.
        if (FeaturesHelper.instance().isEventTraderEnabled) {
            val eventTraderLabel = ForecastTraderLabels.FORECAST_TRADER_NAV_MENU_LABEL.get()
            if (FeaturesHelper.instance().isPredictionMarketsEnabled) {
                val isMenu = FeaturesHelper.instance().isPredictionMarketsMenu
                // The badge key depends on the menu flag, so each variant's new badge is tracked
                // under its own key.
                val keyName = if (isMenu) {
                    "PREDICTION_MARKETS_NAV_MENU"
                } else {
                    "EVENT_TRADER_NATIVE"
                }
                val title = ForecastTraderLabels.FORECAST_TRADER_NAV_MENU_DESCRIPTION.get()
                items["EVENT_TRADER"] = NavMenuItem2(
                    title = title,
                    subtitle = eventTraderLabel,
                    iconResId = R.drawable.ic_event_trader,
                    intent = AppFacade.getRootIntents().createIntent(context).apply {
                        putExtra("no_collapse", "true")
                    },
                    badge = NavMenuItem2.NewBadgeItem(keyName),
                    descriptorId = "EventTrader",
                    sectionKey = isMenu.toString()
                )
            } else {
                items["EVENT_TRADER"] = NavMenuItem2(
                    title = StringResources.getString(R.string.EVENT_TRADER_DESC),
                    subtitle = eventTraderLabel,
                    iconResId = R.drawable.ic_event_trader,
                    ssoServer = SsoAction.createEventTrader(),
                    descriptorId = "EventTrader"
                )
            }
        }

        items["CONFIG"] = NavMenuItem2(
            title = StringResources.getString(R.string.SETTINGS_SUBTITLE),
            subtitle = StringResources.getString(R.string.SETTINGS),
            iconResId = R.drawable.ic_configuration_cropped,
            intent = Intent(context, SettingsActivity::class.java).apply {
                putExtra("no_collapse", "true")
            },
            badge = configBadge,
            descriptorId = "Configuration"
        )

        // activityClass is TransactionHistoryFragment only when user storage exists and reports
        // order management enabled; a null storage instance gives null here.
        items["ORDER_MANAGEMENT"] = NavMenuItem2(
            title = StringResources.getString(R.string.ORDER_MANAGEMENT_SUBTITLE_),
            subtitle = StringResources.getString(R.string.ORDER_MANAGEMENT_),
            iconResId = R.drawable.ic_transactions,
            intent = TransactionHistoryIntentBuilder.createIntent(context, TransactionHistoryMode.ORDER_MANAGEMENT)
                .apply {
                    putExtra("no_collapse", "true")
                },
            badge = omBadge,
            activityClass = if (
                UserPersistentStorage.instance()?.isOrderManagementEnabled == true
            ) {
                TransactionHistoryFragment::class.java
            } else {
                null
            },
            descriptorId = "TradesAndTrades"
        )

        // Alerts require a logged-in client. The badge text comes from the trade launchpad state
        // through formatBadgeCount.
        if (Client.getInstance2().isLoggedIn()) {
            items["ALERTS"] = NavMenuItem2(
                title = StringResources.getString(R.string.ALERTS_SUBTITLE),
                subtitle = StringResources.getString(R.string.ALERTS),
                iconResId = R.drawable.ic_alert_clock_add_cropped,
                intent = Intent(context, AppFacade.alertIntents().alertsActivity()).apply {
                    putExtra("no_collapse", "true")
                },
                badge = alertsBadge,
                descriptorId = "Alerts"
            )
        }

        // Both crypto flags on the auth store must be true.
        if (Control.instance().authStore().isCryptoEnabled && Control.instance().authStore().isCryptoPlusEnabled) {
            items["CRYPTO_PLUS"] = NavMenuItem2(
                title = StringResources.getString(R.string.CRYPTO_PLUS_SUBTITLE),
                subtitle = StringResources.getString(R.string.CRYPTO_PLUS),
                iconResId = R.drawable.ic_crypto,
                ssoServer = SsoAction.CRYPTO,
                descriptorId = "CryptoPlus"
            )
        }

        if (Client.getInstance2().isLoggedIn() && AllowedFeatures.isCqeEnabledForMessages()) {
            items["MESSAGE_CENTER"] = NavMenuItem2(
                title = StringResources.getString(R.string.MESSAGE_CENTER_SUBTITLE),
                subtitle = StringResources.getString(R.string.MESSAGE_CENTER),
                iconResId = R.drawable.ic_message_center,
                ssoServer = SsoAction.CS_WEB_TICKET.copy().setExtra(StringResources.getString(R.string.MESSAGE_CENTER)),
                descriptorId = "MessageCenter"
            )
        }

        if (ConfigStorage.instance.isLorvaViaLandingEnabled && AllowedFeatures.isAlwaysAllowed()) {
            items["ACCOUNT_MENU_TWO_FACTOR"] = NavMenuItem2(
                title = StringResources.getString(R.string.TWO_FACTOR_SUBTITLE_WITH_KEY_PARAM, "\${keyApp}"),
                subtitle = StringResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE),
                iconResId = if (Control.isPaperMode()) R.drawable.ic_two_factor_authentication else R.drawable.ic_lorvavia,
                descriptorId = "AccountMenuTwoFactor",
                onClick = { openSecuritySettings(context) }
            )

            // The busy flag and a platform accessor are computed once and shared by the
            // activation, permission and card lookups below.
            val base = BaseModel.isBusy()
            val lorvaViaAccessor = LorvaViaPlatformAccessor(AppFacade.lorvaViaProvider().platform())
            if (LorvaViaClient.isAppActivatedLite2(base, lorvaViaAccessor)) {
                val isLorvaViaCardEnabled = AllowedFeatures.allowLorvaViaDebitCard(base, lorvaViaAccessor)
                val isLorvaViaDirectDebitEnabled = AllowedFeatures.allowLorvaViaDirectDebit(base, lorvaViaAccessor)
                val cards = DebitCardModel.getDebitCards(lorvaViaAccessor)
                // The banking entry needs at least one stored debit card or direct debit allowed.
                if (cards.isNotEmpty() || isLorvaViaDirectDebitEnabled) {
                    val intent: Intent
                    val title: String
                    val subTitle: String
                    // Branch order matters. With direct debit and cards both allowed, the card
                    // pre-auth screen wins. With direct debit alone, the direct debit screen
                    // opens. The else branch is reached only when direct debit is off and cards
                    // exist, whatever the card permission says.
                    when {
                        isLorvaViaDirectDebitEnabled && isLorvaViaCardEnabled -> {
                            intent = LorvaViaCardPreAuthActivity.createIntentWithMode(
                                context, null,
                                LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode.LEAF_MODE
                            )
                            intent.putExtra("no_collapse", "true")
                            title = StringResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_TITLE)
                            subTitle = StringResources.getString(R.string.BANKING_DIRECT_DEBIT_CARD_DESCRIPTION)
                        }
                        isLorvaViaDirectDebitEnabled -> {
                            // Unlike the other two branches, this one opens LorvaViaDdActivity,
                            // passing 1 and true.
                            intent = LorvaViaDdActivity.createIntent(context, 1, true).apply {
                                putExtra("no_collapse", "true")
                            }
                            title = StringResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_TITLE)
                            subTitle = StringResources.getString(R.string.BANKING_DIRECT_DEBIT_DESCRIPTION)
                        }
                        else -> {
                            intent = LorvaViaCardPreAuthActivity.createIntentWithMode(
                                context, null,
                                LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode.LEAF_MODE
                            )
                            intent.putExtra("no_collapse", "true")
                            title = StringResources.getString(R.string.LORVAVIA_DEBITCARD_BANKING_TITLE)
                            subTitle = StringResources.getString(R.string.BANKING_DEBIT_CARD_DESCRIPTION_)
                        }
                    }
                    // As with other entries here, the longer description string goes into title
                    // and the banking heading into subtitle.
                    items["LORVAVIA_BANKING"] = NavMenuItem2(
                        title = subTitle,
                        subtitle = title,
                        iconResId = R.drawable.ic_banking,
                        intent = intent,
                        descriptorId = "DebitCards"
                    )
                }
            }
        }

        // The statements-and-tax sub screen is offered only when trade experience is allowed.
        if (AllowedFeatures.isTradeExperienceAllowed()) {
            items["STATEMENTS_AND_TAX"] = NavMenuItem2(
                title = StringResources.getString(R.string.STATEMENTS_AND_TAX_SUBTITLE),
                subtitle = StringResources.getString(R.string.STATEMENTS_AND_TAX),
                iconResId = R.drawable.ic_statements,
                intent = AccountMenuSubActivity.createIntent(context, AccountMenuSubActivity.SubScreenType.StatementsAndTax)
                    .apply {
                        putExtra("no_collapse", "true")
                    },
                descriptorId = "StatementsAndTax"
            )
        }

        run {
            // CES eligibility picks the "help and feedback" strings over plain "help" for both
            // title and subtitle.
            val isCESEligible = AllowedFeatures.isCesEligible()
            val title = if (isCESEligible) {
                StringResources.getString(R.string.HELP_AND_FEEDBACK_SUBTITLE)
            } else {
                StringResources.getString(R.string.HELP_SUBTITLE)
            }
            val subtitle = if (isCESEligible) {
                StringResources.getString(R.string.HELP_AND_FEEDBACK)
            } else {
                StringResources.getString(R.string.HELP)
            }
            items["HELP_AND_FEEDBACK"] = NavMenuItem2(
                title = title,
                subtitle = subtitle,
                iconResId = R.drawable.ic_help_cropped,
                intent = AccountMenuSubActivity.createIntent(context, AccountMenuSubActivity.SubScreenType.HelpAndFeedBack)
                    .apply {
                        putExtra("no_collapse", "true")
                    },
                descriptorId = "HelpAndFeedback"
            )
        }

        run {
            // Friend referral exists only when the startup holder has a pending intent. Its
            // requestCode is used as the title string resource and requestFlags as the icon
            // resource.
            val startupIntentHolder = StartupIntentHolder(context)
            if (startupIntentHolder.hasIntent()) {
                items["FRIEND_REFERRAL"] = NavMenuItem2(
                    title = StringResources.getString(startupIntentHolder.requestCode),
                    iconResId = startupIntentHolder.requestFlags,
                    intent = startupIntentHolder.intent.apply {
                        putExtra("no_collapse", "true")
                    }
                )
            }
        }

        // Pending portal tasks appear only when the CQE state has pending tasks. The intent has no
        // component and carries just a boolean flag.
        if (CqeManager.getInstance().getState().hasPendingTasks()) {
            items["PENDING_PORTAL_TASKS"] = NavMenuItem2(
                title = StringResources.getString(R.string.REQUIRED_TO_BEGIN_TRADING),
                subtitle = StringResources.getString(R.string.CQE_PENDING_TASKS),
                iconResId = R.drawable.ic_pending_tasks,
                intent = Intent().apply {
                    putExtra("PENDING_PORTAL_TASKS", true)
                },
                badge = pendingTasksBadge,
                badgeIconResId = -2147483647
            )
        }

        run {
            val storage = ConfigStorage.instance
            // The deprecation banner entry is added while storage exists and the banner has not
            // been dismissed.
            if ((storage != null) && !storage.isDeprecationBannerDismissed()) {
                items["NAV_MENU_DEPRECATION_BANNER"] = NavMenuItem2()
            }
        }

        // LOG_OUT is always present, regardless of login state.
        items["LOG_OUT"] = NavMenuItem2()

        return items
    }

    /**
     * Badge text is read from the launchpad state's getColor() value on each call. A missing state
     * or value gives null, so no badge is shown.
     */
    private val alertsBadge = object : NavMenuItem2.CounterBadge {
        override fun getText(): String? {
            val state = TradeLaunchpadManager.getInstance().state
            return if (state != null && state.getColor() != null) {
                formatBadgeCount(state.getColor())
            } else {
                null
            }
        }
    }

    /**
     * Maps the CQE pending count to badge text. For example, 0 or below gives null, 7 gives "7",
     * and 150 gives "99+".
     */
    private val pendingTasksBadge = object : NavMenuItem2.CounterBadge {
        override fun getText(): String? {
            val unreadCount = CqeManager.getInstance().getState().getPendingCount()
            return when {
                unreadCount > 99 -> "99+"
                unreadCount > 0 -> unreadCount.toString()
                else -> null
            }
        }
    }

    /**
     * Same pattern as alertsBadge, but formatting the state's getTitle() value.
     */
    private val omBadge = object : NavMenuItem2.CounterBadge {
        override fun getText(): String? {
            val state = TradeLaunchpadManager.getInstance().state
            return if (state != null && state.getTitle() != null) {
                formatBadgeCount(state.getTitle())
            } else {
                null
            }
        }
    }

    /**
     * Normalises a numeric string for a badge. For example, "" and "0" give null, "42" stays "42",
     * "150" gives "99+", an int-overflowing digit string gives "99+", and any non-digit text such
     * as "3a" gives an empty string.
     */
    private fun formatBadgeCount(count: String): String? {
        if (count.isEmpty()) {
            return null
        }
        return if (TextUtils.isDigitsOnly(count)) {
            try {
                val number = count.toInt()
                when {
                    // A zero count hides the badge instead of showing "0".
                    number == 0 -> null
                    number > 99 -> "99+"
                    else -> count
                }
            } catch (e: NumberFormatException) {
                // too many digits for an int
                "99+"
            }
        } else {
            ""
        }
    }

    /**
     * The badge text is either the marker "SHOW" or null, driven by the server feature flag at the
     * time getText is called.
     */
    private val depositCryptoBadge = object : NavMenuItem2.CounterBadge {
        override fun getText(): String? {
            return if (BaseClient.getInstance().isServerFeatureEnabled("DEPOSIT_CRYPTO")) {
                "SHOW"
            } else {
                null
            }
        }
    }

    /**
     * && binds tighter than ||, so the badge shows when a setting matches, or when trade push is
     * enabled and its intro feature is on.
     */
    private val configBadge = object : NavMenuItem2.CounterBadge {
        override fun getText(): String? {
            return if (SettingsBuilder.getInstance().hasMatchingSetting() ||
                FeaturesHelper.instance().isTradePushEnabled && FeatureIntroDescriptor.isFeatureEnabled("TRADE_PUSH_SETTING")
            ) {
                "SHOW"
            } else {
                null
            }
        }
    }

    /**
     * Does nothing when there is no top activity. When the OrderUiUtils helper is enabled and
     * returns an intent, that intent is started from the top activity. Otherwise, including when
     * the intent is null, the security settings screen opens.
     */
    @JvmStatic
    private fun openSecuritySettings(context: Context) {
        val topActivity = AppFacade.getTopActivity() ?: return

        if (OrderUiUtils.helper.isEnabled()) {
            // The intent is built with the captured context but started from the top activity.
            val intent = LorvaViaIntents.requestOrderHistoryIntent(context)
            if (intent != null) {
                intent.putExtra("no_collapse", "true")
                topActivity.startActivity(intent)
                return
            }
        }
        SettingsActivity.openSettings(topActivity, SettingScreen.SECURITY)
    }

    /**
     * Shows the deposit options sheet over the current top activity, or does nothing when none
     * exists.
     */
    @JvmStatic
    private fun openDepositSheet() {
        val topActivity = AppFacade.getTopActivity()
        if (topActivity != null) {
            DepositBottomSheetFragment.showDepositOptions(topActivity)
        }
    }

    /**
     * Needs a FragmentActivity for its supportFragmentManager. If the top activity is of another
     * type, the cast gives null and nothing is shown.
     */
    @JvmStatic
    private fun openConvertCurrencySheet() {
        val topActivity = (AppFacade.getTopActivity() as? FragmentActivity)
        if (topActivity != null) {
            ConvertOrCloseCurrencyBottomSheetFragment.Companion.show(topActivity.supportFragmentManager, topActivity, "AccountMenu")
        }
    }

    /**
     * Runs only when the top activity is a BaseActivity. The launch goes through RoRwSwitchLogic
     * with null as the third argument.
     */
    @JvmStatic
    private fun openCloseAllPositions(context: Context) {
        val topActivity = (AppFacade.getTopActivity() as? BaseActivity)
        if (topActivity != null) {
            RoRwSwitchLogic.startActivityForIntent(
                topActivity,
                Intent(context, CloseAllPositionsActivity::class.java).apply {
                    putExtra("no_collapse", "true")
                },
                null
            )
        }
    }
}
