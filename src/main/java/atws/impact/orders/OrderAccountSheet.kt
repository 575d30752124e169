/*
 * Binds the shared account section to the focused order editor. The label view opens the chooser,
 * and the current account is read live from the editor's controller.
 */
package atws.impact.orders

import account.Account

import android.view.View

import androidx.fragment.app.FragmentActivity

import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.account.oe2.Oe2AccountSection

/**
 * The anchor must be non-null; a null anchor throws when the sheet is built.
 */
class OrderAccountSheet(
    args: Oe2AccountBottomSheetDialogFragment.DialogData,
    private val fragment: ImpactFocusedOrderEditFragment,
    activity: FragmentActivity,
    anchor: View?,
    callback: AccountCallback
) : Oe2AccountSection(activity, anchor!!, args, callback) {

    /**
     * Falls back to Account.NONE when there is no controller or it returns no account, keeping the
     * return non-null.
     */
    override fun getCurrentAccount(): Account {
        return fragment.orderLogic?.getAccount() ?: Account.NONE
    }

}
