/*
 * Declares the base view holder type every settings row holder extends; binding does nothing
 * unless a subclass overrides it.
 */
package atws.activity.config

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseSettingViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    open fun bind(setting: SettingsAdapter.SettingItem) {
    }
}
