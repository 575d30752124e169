/*
 * Wraps a Material Snackbar so that a message id already on screen is not shown a second time. A
 * companion-wide id records what is showing. showMessage sets it before showing the snackbar. The
 * dismiss callback registered in init clears it only while it still equals this holder's id.
 * makeSnackbar builds the snackbar on a given view or on the top activity's content view, and adds
 * an X action that dismisses it.
 */
package atws.shared.ui.component

import android.view.View
import com.google.android.material.snackbar.Snackbar
import app.nav.AppFacade

class SnackbarHolder(private val snackbar: Snackbar) {
    private var messageId: String? = null

    init {
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // Clears only when the shown id is still this holder's, so dismissing an older
                // holder does not unblock a newer message.
                if (messageId == lastShownId) {
                    lastShownId = null
                }
                super.onDismissed(transientBottomBar, event)
            }
        })
    }

    fun showMessage(id: String) {
        messageId = id
        if (lastShownId != id) {
            lastShownId = id
            snackbar.show()
        }
    }

    companion object {
        // Id of the message currently on screen; the same id is not shown twice
        private var lastShownId: String? = null

        @JvmStatic
        fun make(displayText: Int): SnackbarHolder {
            return makeSnackbar(displayText)
        }

        @JvmStatic
        fun make2(displayText: Int): SnackbarHolder = make(displayText)

        fun makeSnackbar(displayText: Int, contextView: View? = null, duration: Int = ActionSnackbar.defaultDuration): SnackbarHolder {
            var fullView: View? = contextView
            // With no context view, the top activity's content view is used; with no top activity,
            // IllegalArgumentException is thrown.
            if (fullView == null) {
                fullView = AppFacade.getTopActivity()?.requireViewById(android.R.id.content)
                if (fullView == null) throw IllegalArgumentException("Top most activity not found.")
            }
            val snackbar = Snackbar.make(fullView, displayText, duration)
            val closeClickListener = View.OnClickListener { snackbar.dismiss() }

            snackbar.setAction("X", closeClickListener)

            return SnackbarHolder(snackbar)
        }
    }
}
