/*
 * Shows a non-cancelable dialog announcing an approved account, with a congratulations image, a
 * message and optional buttons read from the AlertDialogFragment arguments. onCreateDialog reads
 * those arguments, picks the image by app type and theme, and registers this fragment as the click
 * handler for each button it adds. The listener it sets wraps two actions: opening the URL
 * argument in a browser, and dismissing the dialog. onCreateGuarded turns off cancelling, so a
 * back press or an outside tap does not close it.
 */
package atws.activity.openaccount

import app.attrs.Client
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import atws.app.R
import atws.shared.activity.orders.ManualCancelTimeDialog
import atws.shared.ui.AlertDialogFragment
import atws.shared.util.ThemeUtils
import control.AppType

class AccountApprovedDialog : AlertDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.impact_account_approved_dialog, null)
        val args = AlertDialogFragment.AlertDialogArgs.fromBundle(requireArguments())
        val positiveButton = args.positiveButtonText
        val negativeButton = args.negativeButtonText
        // The URL sits in the same arguments bundle under URL_ARG, apart from the AlertDialogArgs
        // fields, and is null if the caller never set it.
        val url = requireArguments().getString(URL_ARG)
        val dialogBuilder = AlertDialog.Builder(requireContext())
        view.requireViewById<TextView>(R.id.text).text = args.message
        val imageView = view.findViewById<ImageView>(R.id.image)
        // Impact builds pick a light or dark image to match the current theme; every other app
        // type uses the single IBKR Mobile image.
        imageView.setImageResource(
            if (AppType.impact()) {
                if (ThemeUtils.isDarkTheme(requireContext())) R.drawable.ic_congrats_impact_d else R.drawable.ic_congrats_impact_l
            } else R.drawable.ic_congrats_ibkr_mobile
        )
        dialogBuilder.setView(view)
        // A button is added only when its label was supplied, so the dialog can show zero, one or
        // two buttons.
        if (positiveButton != null) {
            dialogBuilder.setPositiveButton(positiveButton, this)
        }
        if (negativeButton != null) {
            dialogBuilder.setNegativeButton(negativeButton, this)
        }
        // The listener is assigned before the dialog is returned, so the buttons, which report
        // clicks to this fragment, already have something to act on; url is the value captured
        // above.
        listener = ManualCancelTimeDialog.createDialogListener(Runnable { openUrl(url) },
            Runnable { dismissDialog(this) }, null)
        return dialogBuilder.create()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        isCancelable = false
    }

    companion object {
        const val URL_ARG = "url"
        val urlArg: String
            get() = URL_ARG

        fun openUrl(url: String?) {
            Client.getInstance2().launchBrowserUrl(url, true)
        }

        fun dismissDialog(openAccountDialog: AccountApprovedDialog) {
            openAccountDialog.dialog!!.dismiss()
        }
    }
}
