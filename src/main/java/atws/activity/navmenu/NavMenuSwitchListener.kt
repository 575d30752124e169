/*
 * Finishes a menu switch when its animation ends: refreshes the nav drawer and redraws the
 * switched item. When reverting to the legacy menu, it enables that menu, shows the
 * RevertLegacyNav message once if AllowedFeatures.isCesEligible holds, and recreates the activity.
 */
package atws.activity.navmenu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import atws.shared.persistent.ConfigStorage
import atws.util.UiUtil
import control.AllowedFeatures

class NavMenuSwitchListener(private val adapter: NavMenuItemsAdapter, private val item: NavMenuItem, private val revertToLegacy: Boolean) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        adapter.navigationDrawer.refresh()
        adapter.notifyItemChanged(adapter.getPositionOf(item))
        if (revertToLegacy) {
            UiUtil.setLegacyMenuEnabled(true)
            val baseActivity = adapter.baseActivity
            if (AllowedFeatures.isCesEligible() && !ConfigStorage.instance.isLegacyNavReverted && baseActivity != null) {
                baseActivity.messageHelper.show("RevertLegacyNav")
                ConfigStorage.instance.isLegacyNavReverted = true
            }
            baseActivity!!.recreate()
        }
    }
}
