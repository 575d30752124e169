/*
 * Alert dialog whose confirm button closes it and notifies the hosting context through
 * BaseTooltipWindow.ConfirmListener, and whose dismiss button only closes it.
 */
package atws.shared.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import atws.shared.app.BaseAlertDialog
import app.resources.LayoutIds
import app.resources.ViewIds

class InfoDialog(context: Context): BaseAlertDialog(context) {
    companion object {
        /**
         * Closes the dialog first, then calls onConfirmed only when the context passed in
         * implements ConfirmListener; any other context just sees the dialog close.
         */
        fun onOkClicked(p: InfoDialog, context: Context, view: View) {
            p.dismiss()

            if (context is BaseTooltipWindow.ConfirmListener)
            {
                context.onConfirmed()
            }
        }
        fun onDismissClicked(p: InfoDialog, view: View)
        {
            p.dismiss()
        }
    }
    init {
        // Inflated with no parent; setView then attaches it to the dialog.
        val contentView = LayoutInflater.from(context).inflate(LayoutIds.infoDialog, null)
        setView(contentView)

        contentView.findViewById<View>(ViewIds.confirmButton).setOnClickListener { onOkClicked(this, context, it) }
        contentView.findViewById<View>(ViewIds.dismissButton).setOnClickListener { onDismissClicked(this, it) }
    }
}
