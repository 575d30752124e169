package settings

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import atws.activity.config.BaseSettingViewHolder
import atws.activity.config.MainSettingsAdapter
import atws.activity.config.SettingViewHolder
import atws.activity.config.SettingsAdapter
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.util.BaseUIUtil

/**
 * The top-level list of the impact settings: one row per impact settings screen, then the footer
 * with company and version. A tap goes to the listener's openSpecificSettingScreen.
 */
class ImpactSettingsAdapter(provider: OpenSettingListener) : SettingsAdapter(provider) {

    private val items: List<SettingItem> = SCREENS.map { SettingItem(it) }

    override fun getSettings(): List<SettingItem> = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseSettingViewHolder {
        return when (viewType) {
            0 -> ImpactSettingViewHolder(parent, this)
            1 -> MainSettingsAdapter.FooterViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }
    }

    private class ImpactSettingViewHolder(parent: ViewGroup, adapter: SettingsAdapter) :
        SettingViewHolder(parent, R.layout.main_settings_item, adapter) {

        private val icon = itemView.findViewById<ImageView>(R.id.setting_logo)
        private val colorDot = itemView.findViewById<View>(R.id.colorDot)

        override fun bind(setting: SettingItem) {
            super.bind(setting)
            // The dot marks the notification row while the system blocks the app's notifications.
            colorDot?.visibility = if (SettingScreen.fromId(setting.settingType).showNotificationMark()) View.VISIBLE else View.GONE
        }

        override fun getIconTint(): ColorStateList = BaseUIUtil.getThemeColorStateList(icon.context, R.attr.fg_secondary)
    }

    companion object {
        /** The rows in list order; each is handled by ImpactMainSettingsFragment. */
        private val SCREENS = listOf(
            SettingScreen.IMPACT_ACCOUNT,
            SettingScreen.IMPACT_USER,
            SettingScreen.IMPACT_DISPLAY,
            SettingScreen.IMPACT_SECURITY,
            SettingScreen.IMPACT_NOTIFICATIONS,
            SettingScreen.TRADING_PRESETS,
            SettingScreen.IMPACT_LOCALIZATION,
            SettingScreen.IMPACT_NEWS_LANGUAGE,
            SettingScreen.IMPACT_LENS,
            SettingScreen.IMPACT_FINANCIAL_PREF,
            SettingScreen.IMPACT_ADVANCED
        )
    }
}
