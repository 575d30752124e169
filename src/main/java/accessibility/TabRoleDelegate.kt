package accessibility

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.resources.StringIds
import resources.StringResources

/**
 * Makes the screen reader announce the view as a tab, with its selected state.
 */
class TabRoleDelegate : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.roleDescription = StringResources.getString(StringIds.accessibility_role_tab)
        info.isSelected = host.isSelected
    }
}
