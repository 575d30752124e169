/*
 * Builds the navigation menu as a map from string ids to items, freshly on each buildMenuItems
 * call. Entries that open a screen in the menu come from the BaseNavMenu2 helpers. Entries that
 * launch an activity or carry a bare Intent are MenuItemBasicHolder objects, mostly built by
 * createMenuItem, which adds the no_collapse extra. Many entries depend on feature checks, the app
 * type, paper mode, pending tasks or the current account at the moment of the call, so the map can
 * differ between calls. A HashMap keeps no insertion order, so the order of the code below does
 * not carry into the result.
 */
package app.impact.menu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.DrawableRes

import atws.activity.homepage.HomepageFragment
import atws.activity.navmenu.BaseNavMenu2
import atws.activity.navmenu.MenuItemTwoFactorHolder
import atws.activity.navmenu.NavMenuItem2
import atws.activity.navmenu.accountmenu.AccountMenuSubActivity
import atws.activity.quotes.simplified.WatchlistSelectorFragment
import atws.activity.melneno.restapiwebapp.faq.FAQWebAppActivity
import atws.activity.melneno.restapiwebapp.forecast.ForecastSelectorFragment
import atws.app.R
import atws.impact.account.details.AccountDetailsActivity
import atws.impact.explore2.ExploreSelectorFragment
import atws.impact.legal.ImpactLegalActivity
import atws.impact.portfolio.ImpactPortfolioContainerFragment
import atws.impact.setting.ImpactSettingsActivity
import atws.shared.util.BaseUIUtil
import atws.shared.util.HelpUtils
import atws.shared.util.LinksUtils2
import atws.shared.util.NotificationIconIds
import atws.shared.web.WebAppParams

import control.AllowedFeatures
import control.AppType
import control.Control

import app.http2.CqeManager
import app.nav.AppFacade
import AlvoVik.LorvaViaClient
import lorvavia.platform.LorvaViaPlatformAccessor
import app.launcher.StartupIntentHolder
import app.action.BaseModel
import strings.StringsNavAdapterItems
import webrules.DisplayRules
import app.strings.LocalizedStrings

import utils.FeaturesHelper

/**
 * Being an object, one instance serves every caller, and it declares no fields of its own.
 */
object ImpactMenuFactory : BaseNavMenu2() {

    /**
     * Without a target the Intent names no class, so the item carries only its extras. Every
     * intent from this method gets no_collapse before the caller's extras are merged in.
     */
    fun createMenuItem(
        caption: String,
        @DrawableRes drawableId: Int?,
        details: String?,
        context: Context,
        target: Class<*>? = null,
        extras: Bundle? = null
    ): MenuItemBasicHolder {
        val intent = if (target != null) BaseUIUtil.createIntentForClass(context, target) else Intent()
        // The value is stored as the String "true", not as a Boolean, so it must be read back as a
        // string.
        intent.putExtra("no_collapse", "true")
        if (extras != null) {
            // The caller's extras are added after no_collapse, so a bundle key with the same name
            // replaces it.
            intent.putExtras(extras)
        }
        return MenuItemBasicHolder(caption, drawableId, details, intent)
    }

    override fun buildMenuItems(context: Context): Map<String, NavMenuItem2> {
        return HashMap<String, NavMenuItem2>().apply {
            // Home is added only when supported, and its fragment class is fetched from AppFacade
            // on each build.
            if (HomepageFragment.isHomeSupported()) {
                this["IMPACT_MENU_ITEM_HOME"] = BaseNavMenu2.createBasicNavItem(
                    context,
                    StringsNavAdapterItems.getString(R.string.HOMEPAGE_SHORT),
                    StringsNavAdapterItems.getString(R.string.HOMEPAGE_SHORT),
                    R.drawable.home_icon_selector,
                    null,
                    "Home",
                    AppFacade.alertIntents().homeFragmentClass()
                )
            }
            this["IMPACT_MENU_ITEM_PORTFOLIO"] = BaseNavMenu2.createBasicNavItem(
                context,
                StringsNavAdapterItems.getString(R.string.PORTFOLIO),
                StringsNavAdapterItems.getString(R.string.PORTFOLIO),
                R.drawable.portfolio_icon_selector,
                null,
                "Portfolio",
                ImpactPortfolioContainerFragment::class.java
            )
            this["IMPACT_MENU_ITEM_WATCHLIST"] = BaseNavMenu2.createBasicNavItem(
                context,
                StringsNavAdapterItems.getString(R.string.WATCHLIST),
                StringsNavAdapterItems.getString(R.string.WATCHLIST),
                R.drawable.watchlist_icon_selector,
                null,
                "Watchlist",
                WatchlistSelectorFragment::class.java
            )
            // Inside with, this refers to the features helper, so the map has to be reached as
            // this@apply.
            with(FeaturesHelper.instance()) {
                if (isForecastTraderEnabled() || isEventTraderEnabled()) {
                    // The !! throws if the forecasts label is null while either forecast feature
                    // is enabled.
                    FeaturesHelper.ABStrings.ForecastTraderLabels.FORECASTS_LABEL.get()!!.let { caption ->
                        this@apply["IMPACT_MENU_ITEM_FORECASTS"] = BaseNavMenu2.createBasicNavItem(
                            context,
                            caption,
                            caption,
                            R.drawable.ic_logo_event_trader,
                            null,
                            "Forecasts",
                            ForecastSelectorFragment::class.java
                        )
                    }
                }
            }
            this["IMPACT_MENU_ITEM_EXPLORE"] =
                BaseNavMenu2.createNavItem(
                    context,
                    StringsNavAdapterItems.getString(R.string.IMPACT_EXPLORE_),
                    StringsNavAdapterItems.getString(R.string.IMPACT_EXPLORE_),
                    R.drawable.explore_icon_selector,
                    null,
                    null,
                    Bundle(),
                    "Explore",
                    ExploreSelectorFragment::class.java
                )
            // The pending-tasks entry reflects the task state at build time, so it appears or
            // disappears only when the menu is rebuilt.
            if (CqeManager.getCqeManager().state.hasPendingTasks()) {
                this["PENDING_PORTAL_TASKS"] = BaseNavMenu2.createNavItemWithExtra(
                    context,
                    StringsNavAdapterItems.getString(R.string.IMPACT_CQE_PENDING_TASKS_HELP),
                    StringsNavAdapterItems.getString(R.string.CQE_PENDING_TASKS),
                    R.drawable.ic_impact_pending_tasks,
                    NavMenuItem2.PendingTasksHandler(), null, null, null, null, null, true, null, null, -0x7fffffff
                )
            }
            if (Control.instance().authStore().isInteractiveAdvisorsAllowed()) {
                // Inside run, this is the new Bundle, which is why it is passed as extras = this
                // while the map is reached through this@apply.
                Bundle().run {
                    putString("INTERACTIVE_ADVISORS_ID", "")
                    // No target is given, so this item's Intent names no class and carries the
                    // INTERACTIVE_ADVISORS_ID extra together with no_collapse.
                    this@apply["INTERACTIVE_ADVISORS_ID"] = createMenuItem(
                        caption = StringsNavAdapterItems.getString(R.string.IMPACT_NAVMENU_IA_TITLE),
                        drawableId = R.drawable.ic_impact_interactiveadvisors,
                        details = StringsNavAdapterItems.getString(R.string.IMPACT_NAVMENU_IA_DETAILS),
                        context = context,
                        extras = this
                    )
                }
            }
            // The account entry has no condition and is present on every build.
            this["ACCOUNT"] = createMenuItem(
                caption = StringsNavAdapterItems.getString(R.string.IMPACT_ACCOUNT_TITLE),
                drawableId = R.drawable.ic_impact_account,
                details = null,
                context = context,
                target = AccountDetailsActivity::class.java
            )
            if (HelpUtils.isHelpAvailable()) {
                this["HELP"] = createMenuItem(
                    caption = StringsNavAdapterItems.getString(R.string.SUPPORT),
                    drawableId = R.drawable.ic_impact_help,
                    details = StringsNavAdapterItems.getString(R.string.IMPACT_NAVMENU_SUPPORT_DETAILS),
                    context = context,
                    target = FAQWebAppActivity::class.java,
                    extras = Bundle().apply {
                        // The FAQ page is described by a parcelable WebAppParams. Its relative
                        // path depends on whether the app type is globalTrader.
                        putParcelable(
                            "atws.activity.webapp.url.data",
                            WebAppParams()
                                .setBaseUrl(LinksUtils2.getFaqUrl())
                                .setRelUrl(if (AppType.globalTrader()) "globaltrader_support" else "impact_support")
                                .setDisplayRules(listOf(DisplayRules.DEFAULT.rule()))
                        )
                    })
            }
            // The legal entry is left out for the globalTrader app type.
            if (!AppType.globalTrader()) {
                this["LEGAL_ID"] = createMenuItem(
                    caption = StringsNavAdapterItems.getString(R.string.IMPACT_LEGAL_TITLE),
                    drawableId = R.drawable.ic_impact_legal,
                    details = StringsNavAdapterItems.getString(R.string.IMPACT_NAVMENU_LEGAL_DETAILS),
                    context = context,
                    target = ImpactLegalActivity::class.java
                )
            }
            // Settings is always present. Only its details text switches to the limited wording
            // when configuration is limited.
            this["CONFIG"] = createMenuItem(
                caption = StringsNavAdapterItems.getString(R.string.SETTINGS),
                drawableId = R.drawable.ic_impact_config,
                details = StringsNavAdapterItems.getString(if (AllowedFeatures.isLimitedConfiguration()) R.string.IMPACT_NAVMENU_CONFIGURATION_DETAILS_LIMITED else R.string.IMPACT_NAVMENU_CONFIGURATION_DETAILS),
                context = context,
                target = ImpactSettingsActivity::class.java
            )
            // The == true comparison treats a missing current account as not having carbon
            // offsets.
            if (AllowedFeatures.isImpactCarbonOffsetsAllowed() && Control.instance().currentAccount()?.hasCarbonOffsets() == true) {
                this["CARBON_OFFSETS_ID"] = createMenuItem(
                    caption = StringsNavAdapterItems.getString(R.string.CARBON_OFFSETS),
                    drawableId = R.drawable.ic_co2,
                    details = null,
                    context = context,
                    target = AppFacade.alertIntents().carbonOffsetActivityClass(),
                    extras = Bundle().apply { putBoolean("FULLAUTH_CUSTOM_NAV_EXTRA", true) }
                )
            }
            // The statements screen is chosen through arguments built by AccountMenuSubActivity,
            // not through a separate activity class.
            if (AllowedFeatures.isTradeExperienceAllowed()) {
                this["STATEMENTS_AND_TAX"] = createMenuItem(
                    caption = StringsNavAdapterItems.getString(R.string.STATEMENTS_AND_TAX),
                    drawableId = R.drawable.ic_impact_report_statement,
                    details = StringsNavAdapterItems.getString(R.string.STATEMENTS_AND_TAX_SUBTITLE),
                    context = context,
                    target = AccountMenuSubActivity::class.java,
                    extras = AccountMenuSubActivity.createArguments(AccountMenuSubActivity.SubScreenType.StatementsAndTax)
                )
            }
            if (AllowedFeatures.isFeedbackAllowed()) {
                // This entry is built directly rather than through createMenuItem, so its Intent
                // has the Boolean FEEDBACK extra but no no_collapse extra.
                this["FEEDBACK"] = MenuItemBasicHolder(
                    StringsNavAdapterItems.getString(R.string.SEND_FEEDBACK_REPORT_BUG),
                    R.drawable.ic_impact_feedback,
                    StringsNavAdapterItems.getString(R.string.IMPACT_NAVMENU_FEEDBACK_DETAILS),
                    Intent().putExtra("FEEDBACK", true)
                )
            }
            // The holder's own intent is marked with no_collapse in place before being wrapped. A
            // nonzero requestCode is used as the string resource for the caption, and requestFlags
            // is passed where the icon id goes.
            StartupIntentHolder(context).run {
                if (hasIntent()) {
                    intent.putExtra("no_collapse", "true")
                    this@apply["FRIEND_REFERRAL"] = MenuItemBasicHolder(
                        if (requestCode != 0) StringsNavAdapterItems.getString(requestCode) else "",
                        requestFlags,
                        null,
                        intent
                    )
                }
            }
            if (AllowedFeatures.isAlwaysAllowed()) {
                // The busy state and activation status are read once here and handed to the holder
                // as values, so they reflect the moment of the build.
                val busy = BaseModel.isBusy()
                val platformAccessor = LorvaViaPlatformAccessor(AppFacade.platformAccess().platform())
                val activated = LorvaViaClient.isAppActivatedLite2(busy, platformAccessor)
                // The \$ escape keeps Kotlin from treating ${keyApp} as a template, so the literal
                // token reaches applyTokenReplacements.
                this["LORVAVIA_TWO_FACTOR"] = MenuItemTwoFactorHolder(
                    platformAccessor,
                    busy,
                    activated,
                    LocalizedStrings.applyTokenReplacements("\${keyApp}"),
                    NotificationIconIds.getAppIconId(),
                    StringsNavAdapterItems.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE)
                )
            }
            // The footnote is shown only outside paper mode. with(Intent()) makes the empty Intent
            // this, so the map is reached through this@apply and the two tokens are passed as
            // literal text.
            if (!Control.isPaperMode()) {
                with(Intent()) {
                    this@apply["FOOTNOTE"] = MenuItemBasicHolder(
                        StringsNavAdapterItems.getWhiteLabeledString(R.string.IMPACT_IS_PRODUCT_OF_IB, "\${mobileTws}", "\${companyNameLong}"),
                        null,
                        null,
                        this
                    )
                }
            }
        }
    }
}
