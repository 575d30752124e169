package navigation

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import atws.activity.orders.orderconditions.OrderConditionsActivity
import atws.activity.orders.orderconditions.OrderConditionsFragmentParams

/**
 * Opens the order conditions screen; its result comes back through the given launcher.
 */
object OrderConditionsNavigator {

    fun openOrderConditions(context: Context, launcher: ActivityResultLauncher<Intent>, params: OrderConditionsFragmentParams) {
        OrderConditionsActivity.start(context, launcher, params, false)
    }
}
