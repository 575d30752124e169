/*
 * Maintenance bottom sheet for this app's look: it supplies the base sheet with a header color
 * read from the theme attribute and its own maintenance icon. create returns a new instance as the
 * general bottom sheet type.
 */
package atws.impact.login

import android.content.Context
import androidx.annotation.DrawableRes
import atws.app.R
import atws.shared.activity.login.BaseMaintenanceBottomSheetFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

class ImpactMaintenanceBottomSheetFragment : BaseMaintenanceBottomSheetFragment() {
    /**
     * The color is resolved from the theme of the given context at call time.
     */
    override fun getHeaderColor(context: Context): Int = BaseUIUtil.getThemeColor(context, R.attr.impact_border)

    @DrawableRes
    override fun getIconResource(): Int = R.drawable.ic_impact_maintenance

    companion object {
        fun create(): TwsBottomSheetDialogFragment {
            return ImpactMaintenanceBottomSheetFragment()
        }
    }

    override fun getSubscriptionName() = "ImpactMaintenanceBottomSheetFragment"
}
