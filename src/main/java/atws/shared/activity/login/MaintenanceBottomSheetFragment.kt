/*
 * Concrete maintenance sheet that takes its header background from a theme colour attribute and
 * uses the maintenance icon, adding nothing else to the shared behaviour.
 */
package atws.shared.activity.login

import android.content.Context
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import app.resources.ColorIds
import app.resources.ResourceIds

class MaintenanceBottomSheetFragment: BaseMaintenanceBottomSheetFragment() {
    override fun getHeaderColor(context: Context): Int {
        return BaseUIUtil.getThemeColor(context, ColorIds.maintenanceHeaderBackground)
    }

    override fun getIconResource(): Int {
        return ResourceIds.maintenanceIcon
    }

    override fun getSubscriptionName() = "MaintenanceBottomSheetFragment"

    companion object MaintenanceFragmentCompanion {
        @JvmStatic
        fun create(): TwsBottomSheetDialogFragment {
            return MaintenanceBottomSheetFragment()
        }
    }
}
