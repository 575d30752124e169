/*
 * Base view holder for a settings row that inflates the given layout into the parent and derives a
 * key from the stored config version.
 */
package app.settings

import android.view.ViewGroup
import atws.activity.config.BaseSettingViewHolder
import atws.shared.persistent.ConfigStorage
import atws.shared.util.BaseUIUtil
import utils.inflateView

abstract class AbstractSettingsView(parent: ViewGroup, layoutResId: Int) : BaseSettingViewHolder(parent.inflateView(layoutResId)) {
    fun buildKey(): String {
        return ConfigStorage.instance.getVersion() + BaseUIUtil.getEmptyString()
    }
}
