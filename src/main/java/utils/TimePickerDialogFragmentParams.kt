/*
 * Parcelable input for the picker: start time and optional clear button.
 */
package utils

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TimePickerDialogFragmentParams(
    val hourOfDay: Int,
    val minute: Int,
    val addClearButton: Boolean
): Parcelable
