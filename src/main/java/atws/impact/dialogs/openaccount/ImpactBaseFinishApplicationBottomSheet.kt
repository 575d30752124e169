/*
 * Shared bottom sheet that inflates a layout chosen by the subclass, labels its single action
 * button with the subclass title and fills the arguments list through ArgumentsLogic. The button
 * dismisses the sheet and then starts the complete-application flow. On dismissal, if the host
 * activity is still alive, Control and an AlertHost activity are told before the framework handles
 * the dismiss. Subclass layouts must contain finish_application_button and the views
 * ArgumentsLogic looks up.
 */
package atws.impact.dialogs.openaccount

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.sso.SsoAuthenticator as AccountApplicationLauncher
import atws.shared.activity.alerts.AlertDialogs
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.resources.ViewIds

abstract class ImpactBaseFinishApplicationBottomSheet : TwsBottomSheetDialogFragment() {
    abstract val titleResId: Int
    @get:LayoutRes
    abstract val layoutResId: Int

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(
        layoutResId,
        container,
        false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(ViewIds.finish_application_button).apply {
            setText(titleResId)
            setOnClickListener(::onButtonClicked)
        }
        ArgumentsLogic.setup(view)
    }

    private fun onButtonClicked(view: View) {
        dismiss()
        AccountApplicationLauncher.openCompleteApplication(view.context)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Skipped while the activity is gone or finishing, so the notifications don't reach a host
        // that is being torn down.
        activity?.let { activity ->
            if (!activity.isDestroyed && !activity.isFinishing) {
                control.Control.instance().also { control: control.Control ->
                    if (control.needsDismissNotification()) {
                        control.notifyDismissed(true)
                    }
                }
                if (activity is AlertDialogs.AlertHost) {
                    activity.onDismissed2()
                }
            }
        }
        super.onDismiss(dialog)
    }
}
