/*
 * A confirmation dialog with fixed title and button strings and its own layout. OK runs the
 * callback and then removes the dialog by id from the activity; Cancel only removes it.
 */
package app.orders.ui

import android.app.Activity
import app.dialog3.MessageDialogBase
import app.resources.LayoutIds
import app.resources.StringIds
import resources.ResourceUtils

class ConfirmDialog constructor(activity: Activity, dialogId: Int, okCallBack: Runnable) : MessageDialogBase(activity, ResourceUtils.getString(StringIds.confirmDialogTitle), null, StringIds.confirmDialogOk, StringIds.confirmDialogCancel, Int.MAX_VALUE, { runOkAndDismiss(okCallBack, activity, dialogId) }, { dismissDialog(activity, dialogId) }, null) {
    override fun getLayoutId(): Int {
        return LayoutIds.confirmDialog
    }

    companion object {

        /**
         * The callback runs before removal, so if it throws, the dialog stays.
         */
        private fun runOkAndDismiss(runnable: Runnable, activity: Activity, dialogId: Int) {
            runnable.run()
            activity.removeDialog(dialogId)
        }

        private fun dismissDialog(activity: Activity, dialogId: Int) {
            activity.removeDialog(dialogId)
        }
    }
}
