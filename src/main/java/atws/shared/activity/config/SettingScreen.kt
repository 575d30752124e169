/*
 * Each constant describes one settings screen: its id, the string resources of its caption and
 * summary, its icon and whether it needs authentication. Captions and summaries are resolved
 * through StringResources each time they are asked for, not kept in the constant. fromId turns an
 * id back into a constant and accepts either the id or the constant's name; fromTypeId does the
 * same lookup. showNotificationMark asks the system whether the app may post notifications, so its
 * answer can change while the app runs.
 */
package atws.shared.activity.config

import androidx.core.app.NotificationManagerCompat
import atws.app.R
import atws.app.TwsApp
import resources.StringResources

/**
 * The screens of the settings. The id is what intents and the main settings list carry to open a
 * screen; the impact app has its own set.
 */
enum class SettingScreen(
    val id: String,
    private val captionRes: Int,
    private val summaryRes: Int,
    private val iconRes: Int,
    private val authenticationNeeded: Boolean,
) {
    /**
     * fromId takes the first constant in declaration order whose id matches, so two entries with
     * the same id would make the later one unreachable by id.
     */
    ACCOUNT("account", R.string.accountSettingsTitle, R.string.all_account_settings_title, R.drawable.ic_setting, false),
    TRADING("trading", R.string.trading_settings_title, R.string.trading_settings_summary, R.drawable.ic_setting, true),
    TRADING_PRESETS("trading_presets", R.string.TRADING_PRESETS, R.string.trading_settings_summary, R.drawable.ic_setting, true),
    DISPLAY("display", R.string.display_section_title, R.string.display_settings_summary, R.drawable.ic_setting, false),
    COLOR_CORRECTION("color_correction", R.string.color_correction_entry_title, R.string.color_correction_entry_summary, R.drawable.ic_setting, false),
    NOTIFICATION("notification", R.string.NOTIFICATIONS, R.string.notification_settings_summary, R.drawable.ic_setting, false),
    SECURITY("security", R.string.security_settings_title, R.string.security_settings_summary, R.drawable.ic_setting, true),
    LOCALIZATION("localization", R.string.localization_section_title, R.string.localization_settings_summary, R.drawable.ic_globe, false),
    ADVANCED("advanced", R.string.advanced_section_title, R.string.advanced_settings_summary, R.drawable.ic_settings, false),
    /**
     * The impact entries reuse the captions, summaries and icons of the regular ones, so only the
     * id and the constant name tell them apart.
     */
    IMPACT_ACCOUNT("impact_account", R.string.accountSettingsTitle, R.string.all_account_settings_title, R.drawable.ic_setting, false),
    IMPACT_USER("impact_user", R.string.user_settings_title, R.string.user_settings_summary, R.drawable.ic_setting, false),
    IMPACT_DISPLAY("impact_display", R.string.display_section_title, R.string.display_settings_summary, R.drawable.ic_setting, false),
    IMPACT_SECURITY("impact_security", R.string.security_settings_title, R.string.security_settings_summary, R.drawable.ic_setting, true),
    IMPACT_NOTIFICATIONS("impact_notifications", R.string.NOTIFICATIONS, R.string.notification_settings_summary, R.drawable.ic_setting, false),
    IMPACT_LOCALIZATION("impact_localization", R.string.localization_section_title, R.string.localization_settings_summary, R.drawable.ic_globe, false),
    IMPACT_NEWS_LANGUAGE("impact_news_language", R.string.news_language_settings_title, R.string.localization_settings_summary, R.drawable.ic_globe, false),
    IMPACT_LENS("impact_lens", R.string.lens_settings_title, R.string.lens_settings_summary, R.drawable.ic_setting, false),
    IMPACT_FINANCIAL_PREF("impact_financial_pref", R.string.financial_preferences_title, R.string.financial_preferences_summary, R.drawable.ic_setting, false),
    IMPACT_ADVANCED("impact_advanced", R.string.advanced_section_title, R.string.advanced_settings_summary, R.drawable.ic_settings, false);

    /**
     * The caption is looked up on every call rather than stored in the constant.
     */
    fun captionForScreen(): String = StringResources.getString(captionRes)

    fun summaryForScreen(): String = StringResources.getString(summaryRes)

    fun iconForScreen(): Int = iconRes

    /** A read-only session authenticates before this screen opens. */
    fun needAuthentication(): Boolean = authenticationNeeded

    /** The notification screens are marked while the system blocks the app's notifications. */
    fun showNotificationMark(): Boolean {
        // Only the two notification screens can be marked; every other screen answers false
        // without asking the system.
        if (this != NOTIFICATION && this != IMPACT_NOTIFICATIONS) return false
        // If getInstance returns null there is no context to ask the system with, so no mark is
        // shown.
        val app = TwsApp.getInstance() ?: return false
        // areNotificationsEnabled false gives true, which marks the screen.
        return !NotificationManagerCompat.from(app).areNotificationsEnabled()
    }

    /**
     * Example: "trading" matches TRADING by id and "TRADING" matches it by name; null or "foo"
     * match nothing and throw IllegalArgumentException with a message such as "foo is not a
     * settings screen".
     */
    companion object {
        /** The screen of this id (or enum name); an unknown id is an error of the caller. */
        @JvmStatic
        fun fromId(id: String?): SettingScreen =
            entries.firstOrNull { it.id == id || it.name == id } ?: throw IllegalArgumentException("$id is not a settings screen")

        /**
         * This is the same lookup under a second name, so it accepts the same inputs and fails on
         * the same ones.
         */
        @JvmStatic
        fun fromTypeId(id: String?): SettingScreen = fromId(id)
    }
}
