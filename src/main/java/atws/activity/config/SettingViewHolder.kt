/*
 * Base holder for a single setting row: it inflates the given layout and fills the icon, title and
 * description from a SettingItem. A click on the row goes back to the owning adapter, which asks
 * its listener to open the screen. Subclasses choose the icon tint.
 */
package atws.activity.config

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import atws.app.R
import utils.inflateView

abstract class SettingViewHolder(parent: ViewGroup, @LayoutRes res: Int, val adapter: SettingsAdapter): BaseSettingViewHolder(parent.inflateView(res)) {
    protected val logo = itemView.findViewById<ImageView>(R.id.setting_logo)
    protected val title = itemView.findViewById<TextView>(R.id.setting_title)
    protected val description = itemView.findViewById<TextView>(R.id.setting_description)

    abstract fun  getIconTint(): ColorStateList?
    override fun bind(setting: SettingsAdapter.SettingItem) {
        logo.setImageResource(setting.iconRes)
        // Only enabled items get the subclass tint; a disabled item has its tint cleared and shows
        // the drawable's own colors.
        logo.imageTintList = if(setting.enabled) getIconTint() else null
        title.text = setting.title
        description.text = setting.description
        // The listener is set again on each bind so that a recycled holder opens the item it shows
        // now, not an earlier one.
        itemView.setOnClickListener { openSetting(it, setting) }
    }

    private fun openSetting(view: View, setting: SettingsAdapter.SettingItem) {
        adapter.openSettingScreen(view.context, setting.settingType, setting.extras)
    }
}
