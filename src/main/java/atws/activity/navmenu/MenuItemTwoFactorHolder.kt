/*
 * Menu item holder that picks, once at construction, the primary and secondary two-factor actions
 * its button offers.
 */
package atws.activity.navmenu

import action.RecoveryRules
import android.content.Intent
import atws.shared.persistent.ConfigStorage
import control.AllowedFeatures
import app.impact.menu.MenuItemBasicHolder
import lorvavia.platform.LorvaViaPlatformAccessor
import utils.OrderUiUtils

class MenuItemTwoFactorHolder : MenuItemBasicHolder {
    enum class Action {
        ACTIVATE_VIA_SID, ADD_USER, GENERATE_CODE, RECOVER_COMMON, RECOVER_UUID, VERIFY_PHONE
    }

    val primaryAction: Action?

    val secondaryAction: Action?

    constructor(platformAccessor: LorvaViaPlatformAccessor, isRecoveryPermitted: Boolean, isRecoverable: Boolean, caption: String, icon: Int? = null, details: String? = caption, shortCaption: String = caption) : super(caption, icon, details, Intent(), shortCaption) {
        val isUuidChanged = ConfigStorage.instance.isUuidChanged
        val isRecoverable_ = RecoveryRules.isRecoverable(isRecoverable)
        val allowedPersistentLorvaViaActivation = AllowedFeatures.needsLorvaViaActivationFor(
                platformAccessor, isRecoveryPermitted)
        // When OrderUiUtils.isEnabled holds, primary is GENERATE_CODE and secondary is ADD_USER,
        // whatever the checks above return.
        if (OrderUiUtils.isEnabled()) {
            secondaryAction = Action.ADD_USER
            primaryAction = Action.GENERATE_CODE
        } else {
            secondaryAction = null

            // Otherwise there is no secondary action, and the primary is chosen in priority order:
            // activation, then a changed UUID, then recoverability, with ADD_USER as the fallback.
            // With activation not needed and isUuidChanged true, the result is RECOVER_UUID even
            // when recovery is possible.
            primaryAction = if (allowedPersistentLorvaViaActivation) {
                Action.ACTIVATE_VIA_SID
            } else if (isUuidChanged) {
                Action.RECOVER_UUID
            } else if (isRecoverable_) {
                Action.RECOVER_COMMON
            } else {
                Action.ADD_USER
            }
        }
    }
}
