/*
 * Bottom sheet shown after a login error that offers up to two links. The reset-password link is
 * hidden for the HSBC app type. The continue-application link appears only when LoginForm reports
 * the free trial as visible. Each link's text is HTML turned into a spannable string. Clicking a
 * link runs its companion action, which opens a browser page or starts sign-up and then cancels
 * the dialog.
 */
package atws.activity.login

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.app.BaseClient
import atws.shared.persistent.SharedPersistentStorage
import com.google.android.material.bottomsheet.BottomSheetDialog
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils
import control.AppType
import app.locale.LoginForm
import resources.StringResources
import startup.WelcomeController

class LoginErrorBottomSheetDialog(private val activity: Activity) : BottomSheetDialog(activity) {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_error_bottom_sheet_dialog)
        // The layout must contain this view; the !! throws if it is absent.
        val resetPasswordTextView: LinkTextView = findViewById<LinkTextView>(R.id.resetPasswordTextView)!!
        if (!AppType.hsbc()) {
            resetPasswordTextView.setText(BaseUIUtil.htmlToSpanned(StringResources.getString(R.string.LOGIN_ERROR_BS_MSG_RESET_PASSWORD)), TextView.BufferType.SPANNABLE)
            resetPasswordTextView.setPreClickAction(Runnable { openResetPassword(this@LoginErrorBottomSheetDialog) }, true)
        } else {
            resetPasswordTextView.visibility = View.GONE
        }
        val continueApplicationTextView: LinkTextView = findViewById<LinkTextView>(R.id.continueApplicationTextView)!!
        // The view's visibility is set in both branches, so it does not depend on the layout's
        // default.
        if (LoginForm.isFreeTrialVisible()) {
            continueApplicationTextView.visibility = View.VISIBLE
            continueApplicationTextView.setText(BaseUIUtil.htmlToSpanned(StringResources.getString(R.string.LOGIN_ERROR_BS_MSG_CONTINUE_APPLICATION)), TextView.BufferType.SPANNABLE)
            continueApplicationTextView.setPreClickAction(Runnable { openContinueApplication(this@LoginErrorBottomSheetDialog) }, true)
        } else {
            continueApplicationTextView.visibility = View.GONE
        }
    }


    companion object {
        private fun openResetPassword(dialog: LoginErrorBottomSheetDialog) {
            // Storage or the stored value may be null, and an empty string is also skipped; in
            // those cases no browser opens, but the dialog is still cancelled.
            val miscUrlsRaw = SharedPersistentStorage.getInstance()?.getMiscUrlsRaw()
            if (miscUrlsRaw != null && miscUrlsRaw.isNotEmpty()) {
                BaseClient.getInstance().launchBrowserUrl(miscUrlsRaw, false)
            }
            dialog.cancel()
        }

        private fun openContinueApplication(dialog: LoginErrorBottomSheetDialog) {
            // Uses the Activity passed to the constructor, not the dialog's context, to start the
            // continue-application sign-up flow.
            WelcomeController.startSignUp(dialog.activity, LinksUtils.TwsSignupType.ContinueApplication)
            dialog.cancel()
        }
    }
}
