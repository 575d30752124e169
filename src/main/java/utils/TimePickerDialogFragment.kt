/*
 * Wraps the platform TimePickerDialog in a dialog fragment whose input comes from parcelable
 * params in its arguments. The chosen time, or a clear request, is sent back through
 * parentFragmentManager.setFragmentResult under the fragment's tag, along with the caller's extra
 * bundle. showDialog is the entry point: it stores params and extra in the arguments and shows the
 * fragment under a fixed tag.
 */
package utils

import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import app.nav.AppFacade
import app.resources.StringIds
import app.ui.ResourceHelper
import atws.shared.activity.launcher.BaseDialogFragment
import java.time.LocalTime

class TimePickerDialogFragment : BaseDialogFragment() {

    /**
     * Read from arguments on each access; throws if the fragment was created without a
     * TimePickerDialogFragmentParams under "PARAMS".
     */
    val params: TimePickerDialogFragmentParams
        get() =
            requireArguments().getParcelable<Parcelable>("PARAMS") as? TimePickerDialogFragmentParams
                ?: throw RuntimeException(
                    "TimePickerDialogFragmentParams must be provided."
                )

    /**
     * Echoed back unchanged with every result so the caller can tell which request it answers.
     */
    private val extraBundle: Bundle?
        get() = requireArguments().getBundle("EXTRA")

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        // LocalTime.of throws DateTimeException unless hour is 0–23 and minute 0–59.
        val localTime = LocalTime.of(params.hourOfDay, params.minute, 0)
        val timePickerDialog = android.app.TimePickerDialog(
            requireContext(),
            { view, hourOfDay, minute ->
                val resultBundle = bundleOf(
                    "RESULT_KEY" to TimePickerDialogFragmentResult(hourOfDay, minute),
                    "EXTRA" to extraBundle
                )

                // Result goes to the listener for this fragment's tag; requireNotNull throws if
                // shown without one.
                parentFragmentManager.setFragmentResult(
                    requireNotNull(tag),
                    resultBundle
                )
            },
            localTime.hour,
            localTime.minute,
            DateFormat.is24HourFormat(AppFacade.platformAccess().application.applicationContext)
        )

        // Adds the neutral button with the dialog itself as its listener; its real click handling
        // is replaced in onStart.
        if (params.addClearButton) {
            timePickerDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                ResourceHelper.getString(StringIds.clearButtonLabel),
                timePickerDialog
            )
        }

        return timePickerDialog
    }

    override fun onStart() {
        super.onStart()

        // Buttons exist only once the dialog is shown, so the clear handler is installed here. A
        // listener set on the button directly bypasses the dialog's auto-dismiss, hence the
        // explicit dismiss below.
        if (params.addClearButton) {
            val alertDialog = dialog as android.app.AlertDialog
            val button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            button.setOnClickListener {
                // The clear result carries no "RESULT_KEY", which is how a listener tells clearing
                // from picking a time.
                val resultBundle = bundleOf(
                    "EXTRA" to extraBundle
                )

                parentFragmentManager.setFragmentResult(
                    requireNotNull(tag),
                    resultBundle
                )

                this.dismiss()
            }
        }
    }

    override fun getLogTag(): String = "TimePickerDialogFragment"

    companion object {
        fun showDialog(
            fragmentManager: FragmentManager,
            timePickerDialogFragmentParams: TimePickerDialogFragmentParams,
            extraBundle: Bundle?
        ) {

            val timePickerDialogFragmentTag = "TimePickerDialogFragment"
            val timePickerDialogFragment =
                fragmentManager.findFragmentByTag(timePickerDialogFragmentTag)
            // An existing fragment under the tag means a picker is already up, so a second one is
            // not added.
            if (timePickerDialogFragment != null)
                return

            val fragment = TimePickerDialogFragment()

            fragment.arguments = bundleOf(
                "PARAMS" to timePickerDialogFragmentParams,
                "EXTRA" to extraBundle
            )

            fragment.show(fragmentManager, timePickerDialogFragmentTag)
        }
    }
}
