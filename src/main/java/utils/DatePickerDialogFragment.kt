/*
 * A date picker dialog that reports back through the fragment result API, keyed by its own tag.
 * Params and an optional extra bundle travel in the arguments. A picked date is sent as a
 * DatePickerResult together with the extra. The optional Clear button sends only the extra, so a
 * missing result means the date was cleared. show adds the dialog only when no fragment with that
 * tag exists yet.
 */
package utils

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import app.resources.StringIds
import resources.StringResources
import atws.shared.activity.launcher.BaseDialogFragment
import java.time.LocalDate

class DatePickerDialogFragment : BaseDialogFragment() {

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Building a LocalDate first makes invalid params throw here, for example day 31 in month
		// 4.
		val localDate = LocalDate.of(params.year, params.monthValue, params.dayOfMonth)

		// DatePickerDialog months are 0-based while LocalDate months are 1-based. March is 3 in
		// the params and 2 for the picker, and the callback adds 1 back.
		val dialog = DatePickerDialog(
			requireContext(),
			{ _, year, month, dayOfMonth ->
				parentFragmentManager.setFragmentResult(
					requireNotNull(tag),
					bundleOf(
						keyResult to DatePickerResult(
							year = year,
							monthValue = month + 1,
							dayOfMonth = dayOfMonth,
						),
						keyExtra to extraArguments,
					),
				)
			},
			localDate.year,
			localDate.monthValue - 1,
			localDate.dayOfMonth,
		)

		// This listener is replaced in onStart, where the Clear button gets its own handler.
		if (params.addClearButton) {
			dialog.setButton(
				DialogInterface.BUTTON_NEUTRAL,
				StringResources.getString(StringIds.clear),
				dialog,
			)
		}

		// Each bound is optional and is applied only when set, as milliseconds in the default time
		// zone.
		params.minDateMillisInDefaultTimeZone?.let { dialog.datePicker.minDate = it.toLong() }
		params.maxDateMillisInDefaultTimeZone?.let { dialog.datePicker.maxDate = it.toLong() }

		return dialog
	}

	override fun onStart() {
		super.onStart()
		// This must follow super.onStart(), which shows the dialog; until then the neutral button
		// does not exist. The handler sends a bundle holding only the extra and then dismisses.
		if (params.addClearButton) {
			(dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
				parentFragmentManager.setFragmentResult(
					requireNotNull(tag),
					bundleOf(
						keyExtra to extraArguments,
					),
				)
				dismiss()
			}
		}
	}

	override fun getLogTag() = DatePickerDialogFragment::class.java.simpleName

	val extraArguments: Bundle?
		get() = requireArguments().getBundle(keyExtra)

	/**
	 * Missing or wrongly typed params throw, so the arguments must be set the way show sets them.
	 */
	val params: DatePickerParams
		get() = requireArguments().getParcelable<Parcelable>(keyParams) as? DatePickerParams ?: throw RuntimeException("DatePickerDialogFragmentParams must be provided.")

	companion object {

		private const val keyResult = "RESULT_KEY"
		private const val keyExtra = "EXTRA"
		private const val keyParams = "PARAMS"

		fun show(
			fragmentManager: FragmentManager,
			datePickerDialogFragmentParams: DatePickerParams,
			extra: Bundle?,
		) {
			// A second call while a picker with this tag exists is ignored. The same tag is the
			// key the result is sent under.
			if (fragmentManager.findFragmentByTag(DatePickerDialogFragment::class.java.simpleName) == null) {
				DatePickerDialogFragment().apply {
					arguments = bundleOf(
						keyParams to datePickerDialogFragmentParams,
						keyExtra to extra,
					)
				}.show(fragmentManager, DatePickerDialogFragment::class.java.simpleName)
			}
		}
	}
}
