/*
 * Parcelable time picked in the dialog, sent back under "RESULT_KEY".
 */
package utils

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TimePickerDialogFragmentResult(
    val hourOfDay: Int,
    val minute: Int
): Parcelable
