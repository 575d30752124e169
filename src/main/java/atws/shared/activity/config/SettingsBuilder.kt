/*
 * Builds the settings tree and the search index that the settings screens use. The constructor
 * reads permissions, feature flags and account state once and fills a map from each screen to its
 * root PrefHolder items, plus an ordered list of top-level entries. It then stamps every holder
 * with its screen and parent title, and flattens top-level entries, FYI items, section entries and
 * individual settings into one list for SettingSearcher. The companion object keeps one shared
 * builder, created lazily and dropped by resetInstance, and turns PrefHolder lists into androidx
 * Preference objects when a screen is shown.
 */
package atws.shared.activity.config

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import androidx.appcompat.content.res.AppCompatResources
import androidx.preference.DialogPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import atws.shared.activity.config.SettingSearcher.SearchableItem
import atws.shared.app.BaseClient
import atws.shared.persistent.ConfigStorage
import control.AllowedFeatures
import control.Control
import fyi.ItemsCallback
import intro.FeatureEntitlement
import java.util.concurrent.atomic.AtomicReference
import app.logging.StringUtils
import app.nav.AppFacade
import permissions.PermissionChecker
import resources.StringResources
import app.resources.DimenRes
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import uar.UserAccessRight
import utils.PrefixedLogger2

/**
 * Holds the settings snapshot for one configuration state; because every flag is read in init, a
 * changed permission or feature shows up only after resetInstance and a fresh getInstance.
 */
class SettingsBuilder {
    private val logger = PrefixedLogger2("SettingsBuilder")

    /**
     * Root holders per screen; categories keep their entries as childPrefs rather than as separate
     * map entries. A screen whose building condition fails has no key here.
     */
    private val screenSettings = HashMap<SettingScreen, List<PrefHolder>>()
    /**
     * Ordered entries for the main settings list, in the order the init blocks append them.
     */
    private val topLevelSettings = ArrayList<SearchableItem>()
    /**
     * Assigned at the end of init and possibly again from the FYI callback, so it is set once
     * construction returns.
     */
    private lateinit var searchIndex: SettingSearcher

    /**
     * Returns null for a screen that was never built, for example NOTIFICATION when notifications
     * are not allowed.
     */
    fun getSettings(screen: SettingScreen): List<PrefHolder>? = screenSettings[screen]

    /**
     * True when any root holder on any screen reports itself visible; categories count through
     * their visible children.
     */
    fun hasMatchingSetting(): Boolean = screenSettings.any { (_, u) -> u.any { it.isVisible() } }

    fun search(pattern: String): List<SearchableItem> = searchIndex.search(pattern)

    fun getTopLevelSettings(): ArrayList<SearchableItem> = topLevelSettings

    /**
     * Each block below adds one screen's top-level entry and its holder list; the flattening and
     * indexing at the end depend on all screens being in screenSettings first.
     */
    init {
        // Collects section entries and, later, every non-category holder and each root's direct
        // children, before they are sorted and indexed.
        val settings = java.util.ArrayList<SearchableItem>()

        val isAdvisor = ConfigStorage.instance.isAdvisor()

        // Advisors get the account screen only when simulatePaperSettings is enabled; everyone
        // else needs account-settings support and a non-CN build.
        if (AppFacade.tradingIntents().supportsAccountSettings() && !AllowedFeatures.isCnBuild() && !(isAdvisor && !AllowedFeatures.simulatePaperSettings.isEnabled(true))) {
            val screen = SettingScreen.ACCOUNT
            // The list is still empty here, so index 0 also puts ACCOUNT first ahead of TRADING
            // and the rest.
            topLevelSettings.add(0, TopLevelSetting(screen))
            val prefHolders = ArrayList<PrefHolder>()
            prefHolders += PrefHolder("Profile", StringResources.getString(StringIds.profile_title), StringResources.getString(StringIds.profile_summary),SettingType.SIMPLE)
            prefHolders += PrefHolder("Password", StringResources.getString(StringIds.password_title), StringResources.getString(StringIds.password_summary), SettingType.SIMPLE)
            if (PermissionChecker.hasAccessRight(UserAccessRight.DATA_PERM)) {
                prefHolders += PrefHolder("MarketData", StringResources.getString(StringIds.market_data_title), StringResources.getString(StringIds.market_data_summary), SettingType.SIMPLE)
            }
            if (PermissionChecker.canViewAllAccountSettings()) {
                prefHolders += PrefHolder("ALL_ACCOUNT_SETTINGS", StringResources.getString(StringIds.all_account_settings_title), SettingType.SIMPLE)
            }
            if (!Control.isPaperMode()) {
                // Not offered in paper mode; it uses the close-account preference type instead of
                // a plain row.
                prefHolders += PrefHolder("CLOSE_ACCOUNT", StringResources.getString(StringIds.close_account_title), SettingType.CLOSE_ACCOUNT)
            }
            screenSettings[screen] = prefHolders
        }

        val screen = SettingScreen.TRADING
        topLevelSettings.add(TopLevelSetting(screen))
        val prefHolders = ArrayList<PrefHolder>()

        if (Control.getInstance().authStore.allowsTradingSettings()) {
            prefHolders += PrefHolder("TRADING_SETTINGS", StringResources.getString(StringIds.trading_settings_title), StringResources.getString(StringIds.trading_settings_summary),
            ResourceIds.trading_settings_icon,null, SettingType.TINTED)
        }

        // Unlike the account screen, this row is never shown to advisors, whatever their feature
        // flags.
        if (AppFacade.tradingIntents().supportsAccountSettings() && !AllowedFeatures.isCnBuild() && !isAdvisor && PermissionChecker.hasAccessRight(UserAccessRight.TRADE_PERM)) {
            prefHolders += PrefHolder("TradingPermissions", StringResources.getString(StringIds.trading_permissions_title), StringResources.getString(StringIds.trading_permissions_summary),
            ResourceIds.trading_permissions_icon, null, SettingType.TINTED)
        }

        if (Control.getInstance().authStore.allowsDeliveryIntent() && !AppFacade.tradingIntents().isRestricted()) {
            prefHolders += PrefHolder("DELIVERY_INTENT", StringResources.getString(StringIds.delivery_intent_title), StringResources.getString(StringIds.delivery_intent_summary),
            ResourceIds.delivery_intent_icon, null, SettingType.TINTED)
        }

        prefHolders += PrefHolder("FUTURE_ROLL", StringResources.getString(StringIds.future_roll_title), SettingType.SWITCH)

        if (Control.getInstance().authStore.allowsFxPrecision()) {
            prefHolders += PrefHolder("SHOW_FX_PRECISION", StringResources.getString(StringIds.show_fx_precision_title), StringResources.getString(StringIds.show_fx_precision_summary), SettingType.SWITCH)
            // Nested, so precise FX orders are offered only when FX precision itself is allowed.
            if (Control.getInstance().authStore.allowsFxPreciseOrders() && !AppFacade.tradingIntents().restrictsFxPreciseOrders()) {
                prefHolders += PrefHolder("ALLOW_FX_PRECISE_ORDERS", StringResources.getString(StringIds.allow_fx_precise_orders_title), StringResources.getString(StringIds.allow_fx_precise_orders_summary), SettingType.SWITCH)
            }
        }

        if (Control.getInstance().observerRegistry.allowsPaperTradingReset()) {
            // Shares the CLOSE_ACCOUNT type, so it is inflated as a CloseAccountPreference.
            prefHolders += PrefHolder("PAPER_TRADING_RESET", StringResources.getString(StringIds.paper_trading_reset_title), SettingType.CLOSE_ACCOUNT)
        }

        screenSettings[screen] = prefHolders

        val screenDisplay = SettingScreen.DISPLAY
        topLevelSettings.add(TopLevelSetting(screenDisplay))
        val prefDisplay = ArrayList<PrefHolder>()
        val appearanceChildren = ArrayList<PrefHolder>()

        val navBarChildren = ArrayList<PrefHolder>()
        navBarChildren += PrefHolder("CUSTOMIZE_NAVIGATION_BAR",StringResources.getString(StringIds.customize_navigation_bar_title), SettingType.SIMPLE)
        navBarChildren += PrefHolder("SHOW_COMPANY_NAME", StringResources.getString(StringIds.show_company_name_title), StringResources.getString(StringIds.show_company_name_summary),SettingType.SWITCH)

        if (Control.getInstance().authStore.allowsPostOrderStatusScreen()) {
            navBarChildren += PrefHolder("POST_ORDER_STATUS_SCREEN",StringResources.getString(StringIds.post_order_status_screen_title), SettingType.SWITCH)
        }
        // The seven-argument constructor stores the last argument as the intro descriptor, which
        // bindPreference later passes to TwsPreference.setValue and isVisible checks against
        // FeatureEntitlement.
        navBarChildren += PrefHolder("COLOR_CORRECTION_ENTRY", StringResources.getString(StringIds.color_correction_entry_title), StringResources.getString(StringIds.color_correction_entry_summary), null, null, SettingType.SIMPLE, "COLOR_CORRECTION")

        val extraSettings = ArrayList<PrefHolder>()
        if (AllowedFeatures.isTradingViewChartEnabled()) {
            extraSettings.add(PrefHolder("TRADING_VIEW_CHART", StringResources.getString(StringIds.trading_view_chart_title), SettingType.SWITCH))
        }
        if (AllowedFeatures.isAccountMenuAllowed()) {
            extraSettings.add(PrefHolder("SHOW_LEGACY_MENU", StringResources.getString(StringIds.show_legacy_menu_title), SettingType.SWITCH))
        }

        // Category holders are excluded from search themselves, but their children are indexed and
        // get this title as parent key, so a child shows up as the screen caption followed by " >
        // " and this title.
        appearanceChildren += PrefHolder("",
            StringResources.getString(StringIds.general_category_title),
            summary = null,
            iconRes = null,
            layoutRes = LayoutIds.preference_category,
            type = SettingType.CATEGORY).also { it.setChildPrefs(navBarChildren) }
        appearanceChildren += PrefHolder("",
            StringResources.getString(StringIds.extra_category_title),
            summary = null,
            iconRes = null,
            layoutRes = LayoutIds.preference_category,
            type = SettingType.CATEGORY).also { it.setChildPrefs(extraSettings) }

        prefDisplay.addAll(appearanceChildren)
        screenSettings[screenDisplay] = prefDisplay

        // Section entries give the screen extra keywords; their title is the screen caption and
        // their summary is the section name.
        settings += SectionSetting(StringResources.getString(StringIds.display_section_title), listOf(
            StringResources.getString(StringIds.display_search_tag_1),
            StringResources.getString(StringIds.display_search_tag_2),
            StringResources.getString(StringIds.display_search_tag_3)), screenDisplay)

        run {
            // Gets holders but no top-level entry; its holders are still indexed because indexing
            // walks every key in screenSettings.
            val colorCorrectionScreen = SettingScreen.COLOR_CORRECTION
            screenSettings[colorCorrectionScreen] = listOf(
                PrefHolder("COLOR_CORRECTION_OPTION", StringResources.getString(StringIds.color_correction_option_title), SettingType.SWITCH),
                PrefHolder("COLOR_CORRECTION_ANDROID", StringResources.getString(StringIds.color_correction_android_title), StringResources.getString(
                    StringIds.color_correction_android_summary), SettingType.SIMPLE)
            )
        }

        run {
            // The whole notification screen, including its top-level entry, exists only when
            // notifications are allowed; getSettings then returns null for it.
            if (Control.getInstance().authStore.allowsNotifications()) {
                val screenNotification = SettingScreen.NOTIFICATION
                topLevelSettings.add(TopLevelSetting(screenNotification))
                val prefNotification = ArrayList<PrefHolder>()

                if (AppFacade.tradingIntents().supportsMta()) {
                    prefNotification += PrefHolder("MTA", StringResources.getString(StringIds.mta_title), StringResources.getString(StringIds.mta_summary),
                    ResourceIds.mta_icon, null, SettingType.TINTED)
                }
                prefNotification += PrefHolder("MANAGE_DEVICES", StringResources.getString(StringIds.manage_devices_title), StringResources.getString(StringIds.manage_devices_summary),
                ResourceIds.manage_devices_icon, null, SettingType.TINTED, "MANAGE_DEVICES")

                val generalChildren = ArrayList<PrefHolder>()
                if (!AppFacade.tradingIntents().isRestricted()) {
                    // Uses the constructor with dialogLayoutRes, giving the EditText preference
                    // both a row layout and a dialog layout.
                    generalChildren += PrefHolder("EMAIL",
                        StringResources.getString(StringIds.email_title),
                        summary = null,
                        iconRes = null,
                        layoutRes = LayoutIds.email_preference,
                        dialogLayoutRes = LayoutIds.email_dialog,
                        type = SettingType.EDITTEXT
                    )
                }
                generalChildren += PrefHolder("BEEP_FORTRADE", StringResources.getString(StringIds.beep_for_trade_title), SettingType.SWITCH)
                generalChildren += PrefHolder("RESET_SUPPRESSED_MESSAGES",
                StringResources.getString(StringIds.reset_suppressed_messages_title), StringResources.getString(StringIds.reset_suppressed_messages_summary), SettingType.SIMPLE)

                prefNotification += PrefHolder("",
                    StringResources.getString(StringIds.general_category_title),
                    summary = null,
                    iconRes = null,
                    layoutRes = LayoutIds.preference_category,
                    type = SettingType.CATEGORY
                ).also { it.setChildPrefs(generalChildren) }

                screenSettings[screenNotification] = prefNotification
            }
        }

        run {
            val screenSecurity = SettingScreen.SECURITY
            topLevelSettings.add(TopLevelSetting(screenSecurity))
            val prefHolders = ArrayList<PrefHolder>()
            // Compared with AUTO_RECONNECT below, this row also requires that the settings gate is
            // not restricted.
            if (BaseClient.isReadOnlyDemo() && !Control.getInstance().authStore.disablesAutoReconnect() && !AllowedFeatures.isSettingsGateRestricted()) {
                prefHolders += PrefHolder("RECONNECT_SECURITY", StringResources.getString(StringIds.reconnect_security_title), SettingType.SIMPLE)
            }
            // Shown when the gate is open and the intents either support account settings or are
            // restricted.
            if (!AllowedFeatures.isSettingsGateRestricted() && (AppFacade.tradingIntents().supportsAccountSettings() || AppFacade.tradingIntents().isRestricted())) {
                prefHolders += PrefHolder("SAVE_USERNAME", StringResources.getString(StringIds.save_username_title), SettingType.SWITCH)
            }
            if (BaseClient.isReadOnlyDemo() && !Control.getInstance().authStore.disablesAutoReconnect()) {
                prefHolders += PrefHolder("AUTO_RECONNECT",
                StringResources.getString(StringIds.auto_reconnect_title), summary = null, iconRes = null, layoutRes = LayoutIds.auto_reconnect_preference,type = SettingType.SWITCH)
            }
            if (!AppFacade.tradingIntents().disablesExpressLogin()) {
                prefHolders += PrefHolder("EXPRESS_LOGIN", StringResources.getString(StringIds.express_login_title), SettingType.SWITCH)
            }
            if (AllowedFeatures.privacyMode.isEnabled(true)) {
                prefHolders += PrefHolder("PRIVACY_MODE",
                StringResources.getString(StringIds.privacy_mode_title), summary = null, iconRes = null, layoutRes = LayoutIds.privacy_mode_preference,type = SettingType.SWITCH)
            }
            if (AppFacade.tradingIntents().supportsAccountSettings()) {
                prefHolders += PrefHolder("USE_SSL_STR",
                StringResources.getString(StringIds.use_ssl_title), summary = null, iconRes = null, layoutRes = LayoutIds.ssl_preference,type = SettingType.SSL)
            }
            prefHolders += PrefHolder("ALLOW_SCREENSHOTS",
            StringResources.getString(StringIds.allow_screenshots_title), summary = null, iconRes = null, layoutRes = LayoutIds.allow_screenshots_preference,type = SettingType.SWITCH)
            screenSettings[screenSecurity] = prefHolders
        }

        settings += SectionSetting(StringResources.getString(StringIds.security_section_title), listOf(
            "2Factor",
            "LorvaVia",
            StringResources.getString(StringIds.security_search_tag_1),
            StringResources.getString(StringIds.security_search_tag_2),
            StringResources.getString(StringIds.security_search_tag_3),
            StringResources.getString(StringIds.security_search_tag_4),
            StringResources.getString(StringIds.security_search_tag_5)), SettingScreen.SECURITY)

        run {
            val screenLocalization = SettingScreen.LOCALIZATION
            topLevelSettings.add(TopLevelSetting(screenLocalization))
            val prefHolders = ArrayList<PrefHolder>()
            val languageChildren = ArrayList<PrefHolder>()
            if (ConfigStorage.instance.allowsLanguageSettings()) {
                // Matches the constructor taking dialogTitle and dialogLayoutRes, so the second
                // string becomes the list dialog title, not a summary.
                languageChildren += PrefHolder("REQUESTED_LANGUAGE", StringResources.getString(StringIds.requested_language_title), StringResources.getString(StringIds.requested_language_dialog_title),
                null, SettingType.LIST)
                languageChildren += PrefHolder("NEWS_LANGUAGE_SETTINGS", StringResources.getString(StringIds.news_language_settings_title), SettingType.SIMPLE)
            }
            if (Control.getInstance().authStore.allowsBaseCurrencyPositionValue()) {
                languageChildren += PrefHolder("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", StringResources.getString(StringIds.position_value_in_base_currency_title), StringResources.getString(
                    StringIds.position_value_in_base_currency_summary), SettingType.SWITCH)
            }
            prefHolders += PrefHolder("",
                StringResources.getString(StringIds.general_category_title),
                summary = null,
                iconRes = null,
                layoutRes = LayoutIds.preference_category,
                type = SettingType.CATEGORY
            ).also { it.setChildPrefs(languageChildren) }
            screenSettings[screenLocalization] = prefHolders
        }

        settings += SectionSetting(StringResources.getString(StringIds.localization_section_title), listOf(
            StringResources.getString(StringIds.localization_search_tag_1),
            StringResources.getString(StringIds.localization_search_tag_2),
            StringResources.getString(StringIds.localization_search_tag_3),
            StringResources.getString(StringIds.localization_search_tag_4)), SettingScreen.LOCALIZATION)

        run {
            val screenAdvanced = SettingScreen.ADVANCED
            topLevelSettings.add(TopLevelSetting(screenAdvanced))
            screenSettings[screenAdvanced] =
                listOf(PrefHolder("EXTENDED_LOG", StringResources.getString(StringIds.extended_log_title), SettingType.SWITCH))

            // ADVANCED gets three section entries; the two with empty tag lists can be found only
            // by their section names.
            settings += SectionSetting(StringResources.getString(StringIds.advanced_section_title), listOf(
                StringResources.getString(StringIds.advanced_search_tag_1),
                StringResources.getString(StringIds.advanced_search_tag_2)), SettingScreen.ADVANCED)

            settings += SectionSetting(StringResources.getString(StringIds.advanced_alt_section_title), emptyList(), SettingScreen.ADVANCED)

            settings += SectionSetting(StringResources.getString(StringIds.advanced_other_section_title), emptyList(), SettingScreen.ADVANCED)
        }


        // Sets screen and parent key on every holder before indexing, so search titles can name
        // the screen and category.
        screenSettings.keys.forEach { screen ->
            screenSettings[screen]?.let { settings -> assignScreens(screen, settings) }
        }

        val allSettings = ArrayList<SearchableItem>()
        allSettings.addAll(topLevelSettings)
        // HashMap key order is not defined; the later sort by summary gives the result a fixed
        // order. Only one level of children is added, so grandchildren would not be indexed.
        for (screen in screenSettings.keys) {
            screenSettings[screen]?.forEach { pref ->
                if (pref.getType() != SettingType.CATEGORY) {
                    settings += pref
                }
                pref.getChildPrefs()?.let { settings.addAll(it) }
            }
        }

        // allSettings is the same list later extended with the sorted settings, so a callback
        // arriving after init rebuilds the index from top-level entries, earlier content and the
        // FYI items appended to it.
        if (Control.getInstance().authStore.allowsNotifications()) {
            val fyiCounter = BaseClient.getInstance().getFyiCounterInstance()
            // The search index is rebuilt once the FYI entries have been delivered
            fyiCounter?.requestItems(object : ItemsCallback(logger) {
                // errorCode is not checked; a null attachment still rebuilds the index from the
                // current list without FYI items.
                override fun onItems(errorCode: Int, attachment: List<*>?) {
                    attachment?.let {obtainedLinks ->
                        val sortedLinks = obtainedLinks.filterIsInstance<SearchableItem>().sortedWith(SearchResultComparator())
                        sortedLinks.forEach { link -> allSettings.add(link) }
                    }
                    searchIndex = SettingSearcher(allSettings)
                }
            })
        }

        // TitleComparator orders by summary, which is the title for a PrefHolder and the section
        // name for a SectionSetting; sortWith is stable, so ties keep their collected order.
        if (settings.size > 1) {
            settings.sortWith(TitleComparator())
        }
        // Final index order: top-level entries first, then any FYI items already delivered, then
        // the sorted section and setting entries.
        allSettings += settings
        searchIndex = SettingSearcher(allSettings)
    }

    /**
     * Search entry that opens a whole screen; it matches its section name or any of its hidden
     * tags.
     */
    private class SectionSetting(private val name: String, private val hiddenTags: List<String>,
        private val screenToOpen: SettingScreen
    ) : SearchableItem {

        override fun getTitle(): String = screenToOpen.captionForScreen()

        override fun getSummary(): String = name

        /**
         * The name comes first, then the hidden tags in their given order.
         */
        override fun getKeywords(): List<String> = java.util.ArrayList<String>().also { it += name }.apply { addAll(hiddenTags) }

        override fun getArguments(): Bundle? = null

        override fun getScreen(): SettingScreen = screenToOpen

        override fun toString(): String = "SearchableSetting(m_title=$name, m_hiddenTags=$hiddenTags, m_screenToOpen=$screenToOpen)"

        /**
         * Uses the same three fields as equals, combined with the usual multiply-by-31 scheme.
         */
        override fun hashCode(): Int = (name.hashCode() * 31 + hiddenTags.hashCode()) * 31 + screenToOpen.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SectionSetting) return false
            return name == other.name && hiddenTags == other.hiddenTags && screenToOpen == other.screenToOpen
        }
    }

    /**
     * Describes one preference row: its key, texts, resources, type, optional children and
     * optional intro descriptor. It is also a search item whose screen and parent key are filled
     * in after construction.
     */
    class PrefHolder(internal val key: String, private val title: String, private val dialogTitle: String?,
        private val summary: String?, private val iconRes: Int?, private val layoutRes: Int?, private val dialogLayoutRes: Int?,
        private val type: SettingType, private var childPrefs: List<PrefHolder>?, private val introDescriptor: String? = null
    ) : SearchableItem {

        constructor(key: String, title: String, type: SettingType) : this(key, title, null, null,null, null, null, type, null)

        constructor(key: String, title: String, summary: String?, type: SettingType) : this(key, title,null, summary, null, null, null, type, null)

        /**
         * Used for list preferences such as REQUESTED_LANGUAGE, where the third argument is the
         * dialog title.
         */
        constructor(key: String, title: String, dialogTitle: String?, dialogLayoutRes: Int?, type: SettingType) : this(key, title, dialogTitle, null, null, null, dialogLayoutRes, type, null)

        constructor(key: String, title: String, iconRes: Int?, type: SettingType) : this(key, title, null, null, iconRes, null, null, type, null)

        constructor(key: String, title: String, summary: String?, iconRes: Int?, layoutRes: Int?, type: SettingType) : this(key, title, null,summary, iconRes, layoutRes, null, type, null)

        /**
         * explainIntentAction is passed through as introDescriptor; no separate field holds it.
         */
        constructor(key: String, title: String, summary: String?, iconRes: Int?, layoutRes: Int?, type: SettingType, explainIntentAction: String?
        ) : this(key, title, null, summary, iconRes, layoutRes,null, type, null, explainIntentAction)

        constructor(key: String, title: String, summary: String?, iconRes: Int?, layoutRes: Int?, dialogLayoutRes: Int?, type: SettingType) : this(key, title, null, summary, iconRes, layoutRes, dialogLayoutRes, type, null)

        /**
         * Set by assignScreens after construction; together with screen it is left out of equals
         * and hashCode.
         */
        private var parentKey: String? = null
        private var screen: SettingScreen? = null

        /**
         * A holder is visible when FeatureEntitlement enables its intro descriptor; otherwise it
         * is visible only through a visible child, and a holder without children is then hidden.
         */
        fun isVisible(): Boolean =  when {
            FeatureEntitlement.isFeatureEnabled(introDescriptor) -> true
            else -> childPrefs?.any { it.isVisible() } ?: false
        }

        fun getChildPrefs(): List<PrefHolder>? = childPrefs
        fun getDialogLayoutRes(): Int? = dialogLayoutRes
        fun getDialogTitle(): String? = dialogTitle
        fun getIconRes(): Int? = iconRes
        fun getIntroDescriptor(): String? = introDescriptor
        fun getKey(): String = key
        fun getLayoutRes(): Int? = layoutRes
        fun getPrefSummary(): String? = summary
        fun getPrefTitle(): String = title
        fun getType(): SettingType = type

        /**
         * childPrefs is part of equals and hashCode, so calling this changes the holder's hash
         * value.
         */
        fun setChildPrefs(childPrefs: List<PrefHolder>?) { this.childPrefs = childPrefs }
        fun setParentKey(parentKey: String?) { this.parentKey = parentKey }
        fun setScreen(screen: SettingScreen?) { this.screen = screen }

        override fun getSummary(): String = title
        /**
         * Categories give no keywords, so they match nothing in search; other holders match on
         * title and on summary, with StringUtils.notNull applied to a null summary.
         */
        override fun getKeywords(): List<String> = if (type == SettingType.CATEGORY) emptyList() else listOf(title, StringUtils.notNull(summary))
        override fun getScreen(): SettingScreen? = screen
        override fun getArguments(): Bundle? = null

        /**
         * With a screen set, the title is the screen caption plus " > " and the parent key when
         * StringUtils.isOK accepts it; without one it falls back to the summary through
         * StringUtils.notNull.
         */
        override fun getTitle(): String = screen?.let { screen ->
            screen.captionForScreen() + if (StringUtils.isOK(parentKey)) " > $parentKey" else ""
        } ?: StringUtils.notNull(summary)

        override fun toString(): String {
            return "PrefHolder(m_key=$key, m_title=$title, m_dialogTitle=$dialogTitle, m_summary=$summary, m_iconRes=$iconRes, m_layoutRes=$layoutRes, m_dialogLayoutRes=$dialogLayoutRes, m_type=$type, m_childPrefs=$childPrefs, m_introDescriptor=$introDescriptor)"
        }

        /**
         * Folds every constructor field, including the mutable child list, with factor 31; null
         * fields add 0.
         */
        override fun hashCode(): Int {
            var result = key.hashCode()
            result = result * 31 + title.hashCode()
            result = result * 31 + (dialogTitle?.hashCode() ?: 0)
            result = result * 31 + (summary?.hashCode() ?: 0)
            result = result * 31 + (iconRes?.hashCode() ?: 0)
            result = result * 31 + (layoutRes?.hashCode() ?: 0)
            result = result * 31 + (dialogLayoutRes?.hashCode() ?: 0)
            result = result * 31 + type.hashCode()
            result = result * 31 + (childPrefs?.hashCode() ?: 0)
            result = result * 31 + (introDescriptor?.hashCode() ?: 0)
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PrefHolder) return false
            return key == other.key && title == other.title && dialogTitle == other.dialogTitle &&
                    summary == other.summary && iconRes == other.iconRes && layoutRes == other.layoutRes &&
                    dialogLayoutRes == other.dialogLayoutRes && type == other.type &&
                    childPrefs == other.childPrefs && introDescriptor == other.introDescriptor
        }
    }

    /**
     * Entry for the main settings list; its title is the screen summary and its summary is the
     * screen caption, the reverse of SectionSetting.
     */
    private class TopLevelSetting(val screenToOpen: SettingScreen
    ) : SearchableItem {

        override fun getTitle(): String = screenToOpen.summaryForScreen()

        override fun getSummary(): String = screenToOpen.captionForScreen()

        override fun getKeywords(): List<String> = listOf(getSummary(), getTitle())

        override fun getArguments(): Bundle? = null

        override fun getScreen(): SettingScreen = screenToOpen

        override fun toString(): String = "TopLevelSetting(m_screenToOpen=$screenToOpen)"

        /**
         * Equality and hash rest only on the screen, so two entries for the same screen are equal.
         */
        override fun hashCode(): Int = screenToOpen.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TopLevelSetting) return false
            return screenToOpen == other.screenToOpen
        }
    }

    /**
     * Orders search items by summary with compareValues; the casts throw for any
     * non-SearchableItem.
     */
    private class SearchResultComparator : Comparator<Any> {
        override fun compare(a: Any, b: Any): Int = compareValues(
            (a as SearchableItem).getSummary(), (b as SearchableItem).getSummary()
        )
    }

    /**
     * Same ordering by summary as SearchResultComparator.
     */
    private class TitleComparator : Comparator<Any> {
        override fun compare(a: Any, b: Any): Int = compareValues(
            (a as SearchableItem).getSummary(), (b as SearchableItem).getSummary()
        )
    }

    enum class SettingType { CATEGORY, SIMPLE, SWITCH, LIST, EDITTEXT, TINTED, CLOSE_ACCOUNT, SSL }

    /**
     * Recurses to any depth, so nested holders all get the same screen, while each child records
     * only its direct parent's title as parent key.
     */
    private fun assignScreens(screen: SettingScreen, prefs: List<PrefHolder>) {
        prefs.forEach { pref ->
            pref.setScreen(screen)
            pref.getChildPrefs()?.also {
                assignScreens(screen, it)
                setParentKey(pref.getPrefTitle(), it)
            }
        }
    }

    private fun setParentKey(parentKey: String, prefs: List<PrefHolder>) {
        prefs.forEach { prefHolder -> prefHolder.setParentKey(parentKey) }
    }

    /**
     * Does nothing for a screen with no holders, leaving the given PreferenceScreen untouched.
     */
    fun populatePreferences(styledContext: Context, preferenceScreen: PreferenceScreen, screen: SettingScreen) {
        screenSettings[screen]?.let { inflatePreferences(styledContext, preferenceScreen, it) }
    }

    companion object {
        /**
         * Holds the shared builder; set to null by resetInstance so the next getInstance rebuilds
         * from the current state.
         */
        private val instanceRef = AtomicReference<SettingsBuilder?>()

        /**
         * updateAndGet may run its function again under contention, so a concurrent first call can
         * construct a SettingsBuilder that is then discarded.
         */
        fun getInstance(): SettingsBuilder = instanceRef.updateAndGet { it ?: SettingsBuilder() }!!

        @JvmStatic
        fun resetInstance() = instanceRef.set(null)

        /**
         * Each holder's type picks the Preference class; after binding, the preference is added to
         * the group, and children are inflated only into preferences that are groups, such as
         * PreferenceCategory.
         */
        fun inflatePreferences(styledContext: Context, preferenceGroup: PreferenceGroup, prefs: List<SettingsBuilder.PrefHolder>) {
            prefs.forEach { pref ->
                val preference = when (pref.getType()) {
                    SettingsBuilder.SettingType.CATEGORY -> PreferenceCategory(styledContext)
                    SettingsBuilder.SettingType.SIMPLE -> TwsPreference(styledContext)
                    SettingsBuilder.SettingType.SWITCH -> TwsSwitchPreference(styledContext)
                    SettingsBuilder.SettingType.LIST -> TwsListPreference(styledContext)
                    SettingsBuilder.SettingType.EDITTEXT -> TwsEditTextPreference(styledContext)
                    SettingsBuilder.SettingType.TINTED -> TintedPreference(styledContext)
                    SettingsBuilder.SettingType.CLOSE_ACCOUNT -> CloseAccountPreference(styledContext)
                    SettingsBuilder.SettingType.SSL -> SSLSwitchPreference(styledContext)
                }

                bindPreference(styledContext, pref, preference)
                // Adding the preference before inflating its children means a category is already
                // in the hierarchy when its children are added to it.
                preferenceGroup.addPreference(preference)

                when (preference) {
                    is PreferenceGroup -> pref.getChildPrefs()?.also { inflatePreferences(styledContext, preference, it) }
                    else -> {}
                }
            }
        }

        /**
         * Copies key, title and summary always; the layout, icon, dialog layout and dialog title
         * are set only when the holder has them.
         */
        fun bindPreference(context: Context, prefHolder: SettingsBuilder.PrefHolder, preference: Preference) {
            preference.key = prefHolder.getKey()
            preference.title = prefHolder.getPrefTitle()
            preference.summary = prefHolder.getPrefSummary()
            
            if (preference is TwsPreference ) {
                // The intro descriptor is passed as the value only for TwsPreference rows; other
                // types ignore it.
                preference.setValue(prefHolder.getIntroDescriptor())
            }
            
            prefHolder.getLayoutRes()?.let { layoutRes -> preference.layoutResource = layoutRes }
            prefHolder.getIconRes()?.let { iconRes ->
                val size = StringResources.getDimension(DimenRes.preference_icon_size)
                // The drawable is wrapped in a single-layer LayerDrawable so layer 0 can be given
                // the preference_icon_size dimension for both height and width.
                preference.icon = LayerDrawable(arrayOf(AppCompatResources.getDrawable(context, iconRes))).apply { setLayerHeight(0, size); setLayerWidth(0, size) }
            }

            // Dialog settings are applied only to DialogPreference instances; for other types they
            // are ignored silently.
            prefHolder.getDialogLayoutRes()?.let { dialogLayoutRes ->
                (preference as? DialogPreference)?.dialogLayoutResource = dialogLayoutRes
            }
            prefHolder.getDialogTitle()?.let { dialogTitle ->
                (preference as? DialogPreference)?.dialogTitle = dialogTitle
            }
        }
    }
}
