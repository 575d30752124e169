/*
 * Feeds the main settings list, switching between a fixed list of top-level screens and a list of
 * search results. The default list is built once, when the adapter is created, from the builder's
 * top-level settings, and the base adapter adds a footer row after it. setResults and clearResults
 * flip showResults and then refresh the whole list. Search results are shown without the footer
 * row. Rows use a holder that adds a notification dot, and the footer shows the company name and
 * the version text.
 */
package atws.activity.config

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.activity.config.SettingSearcher
import atws.shared.activity.config.SettingsBuilder
import atws.shared.util.BaseUIUtil
import control.Control
import resources.StringResources
import app.settings.AbstractSettingsView
import app.strings.LocalizedStrings

class MainSettingsAdapter(provider: OpenSettingListener): SettingsAdapter(provider) {
    var showResults = false
    private val resultItems = arrayListOf<SettingItem>()
    /**
     * Throws at construction if any top-level setting has no screen.
     */
    private val defaultItems = SettingsBuilder.getInstance().getTopLevelSettings().map { SettingItem(it.getScreen()!!) }

    override fun getSettings(): List<SettingItem> = if(showResults) resultItems else defaultItems

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseSettingViewHolder {
        return when(viewType) {
            // View types match SettingsAdapter.getItemViewType: 0 is a setting row and 1 is the
            // footer.
            0-> MainSettingViewHolder(parent, this)
            1 -> FooterViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }
    }

    fun setResults(result: List<SettingSearcher.SearchableItem>) {
        showResults = true
        resultItems.clear()
        // Results whose getScreen() returns null are dropped, so the list can be shorter than the
        // result.
        resultItems.addAll(result.mapNotNull {
            it.getScreen()?.let {screen ->
                SettingItem(title = it.getSummary(),
                    description = it.getTitle(),
                    iconRes = screen.iconForScreen(),
                    settingType = screen.id,
                    extras = it.getArguments())
            }
        })
        notifyDataSetChanged()
    }

    fun clearResults() {
        showResults = false
        resultItems.clear()
        notifyDataSetChanged()
    }

    /**
     * With results shown no footer is counted, so every position maps to view type 0; for example,
     * 2 results give 2 rows.
     */
    override fun getItemCount(): Int = if (showResults) resultItems.size else super.getItemCount()

    private class MainSettingViewHolder(parent: ViewGroup, adapter: MainSettingsAdapter): SettingViewHolder(
        parent, R.layout.main_settings_item, adapter) {

        private val logo2 = itemView.findViewById<ImageView>(R.id.setting_logo)
        private val colorDot = itemView.requireViewById<View>(R.id.colorDot)

        override fun bind(setting: SettingItem) {
            super.bind(setting)
            val screen: SettingScreen = SettingScreen.fromId(setting.settingType)
            // Looks up the screen by the item's setting type to decide whether the dot shows.
            colorDot.visibility = if(screen.showNotificationMark()) View.VISIBLE else View.GONE
        }

        override fun getIconTint(): ColorStateList = BaseUIUtil.getThemeColorStateList(logo2.context, R.attr.fg_secondary)
    }

    class FooterViewHolder(parent: ViewGroup): AbstractSettingsView(parent, R.layout.main_settings_footer) {
        init {
            // In paper mode the company name comes from the localized token replacement; otherwise
            // it comes from a fixed string resource.
            itemView.findViewById<TextView>(R.id.company).text = if(Control.isPaperMode()) LocalizedStrings.getTokenReplacement("\${companyNameLocal}") else StringResources.getString(R.string.MOBILE_TOUR_COMPANY_TITLE)
            itemView.findViewById<TextView>(R.id.app_version).text = StringResources.formatString(R.string.YOU_ARE_USING_VERSION_, buildKey())
        }
    }
}
