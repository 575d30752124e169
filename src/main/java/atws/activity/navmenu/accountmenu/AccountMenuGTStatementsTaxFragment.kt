/*
 * Builds the Statements and Tax sub-screen for app types other than ATWS. It gathers link items
 * from the shared subscription through collectMenuItems, drops the transaction-history action, and
 * passes the rest to the base fragment's screen builder. Rows are drawn by
 * TintedPreferenceAdapter, which recolors each row's icon and title from theme attributes after
 * the stock binding has run. The menu is shown only when isDeviceAllowed holds.
 */
package atws.activity.navmenu.accountmenu

import android.content.res.ColorStateList
import android.widget.TextView
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import atws.activity.navmenu.LinksNavMenuLogic
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.util.BaseUIUtil
import links.LinkType
import ssoserver.SsoAction

class AccountMenuGTStatementsTaxFragment : AccountMenuSubFragment(), ConfigMenuSupport {

    override fun getSubscriptionName() = "AccountMenuGTStatementsTaxFragment"
    override val layoutResId = R.layout.simple_setting_fragment
    override val linkType: String
        get() = LinkType.STATEMENTS_AND_TAX.value() // No changes for GT, it is same

    override fun createMenuModel() = LinksNavMenuLogic()
    override fun addPreferences(prefList: ArrayList<SettingsBuilder.PrefHolder>) {
        val statementsAccountMenuList = ArrayList<SettingsBuilder.PrefHolder>()
        collectMenuItems(statementsAccountMenuList)
        // Items whose key equals the transaction-history SSO action are removed; every other
        // collected link passes through in its original order.
        val filteredList = statementsAccountMenuList.filter {
            it.key != SsoAction.RP_TRANSACTION_HISTORY.action
        }
        prefList.addAll(filteredList)
    }

    override fun shouldShowMenu() = isDeviceAllowed

    override fun setupClickListeners() {
        setupItemClickListeners()
    }

    /**
     * Replaces the default preference adapter so that every bound row gets the tint and text
     * colors resolved below.
     */
    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        return TintedPreferenceAdapter(preferenceScreen)
    }

    class TintedPreferenceAdapter(preferenceScreen: PreferenceScreen) :
        PreferenceGroupAdapter(preferenceScreen) {

        /**
         * Both colors are resolved once, from the theme of the screen's context, when the adapter
         * is created; if a lookup yields null, the matching recoloring step in onBindViewHolder is
         * skipped.
         */
        var tintColor: ColorStateList?
        var textColor: ColorStateList?

        init {
            tintColor = preferenceScreen?.let { BaseUIUtil.getThemeColorStateList(it.context, R.attr.colorAccent) }
            textColor = preferenceScreen?.let { BaseUIUtil.getThemeColorStateList(it.context, R.attr.colorOnSurface) }
        }

        override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
            // The stock binding runs first so that the colors set after it are not overwritten for
            // this row.
            super.onBindViewHolder(holder, position)

            val preference = getItem(position) ?: return
            tintColor?.apply {
                preference.icon?.setTintList(this)
            }
            textColor?.let { color ->
                holder.itemView.findViewById<TextView>(android.R.id.title)?.apply {
                    setTextColor(color)
                }
            }
            // Category rows keep the default divider rules; only leaf preferences get dividers
            // above and below.
            if (preference !is PreferenceGroup) {
                holder.isDividerAllowedAbove = true
                holder.isDividerAllowedBelow = true
            }
        }
    }
}
