/*
 * Carries a picked year, month and day as a Parcelable value, written and read as three bare ints.
 */
package utils

import android.os.Parcel
import android.os.Parcelable

data class DatePickerResult constructor(val year: Int, val monthValue: Int, val dayOfMonth: Int) : Parcelable {

    override fun describeContents() = 0

    override fun toString() = "DatePickerDialogFragmentResult(year=$year, monthValue=$monthValue, dayOfMonth=$dayOfMonth)"

    /**
     * The write order must match the reads in createFromParcel, because the parcel holds untagged
     * ints.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(year)
        dest.writeInt(monthValue)
        dest.writeInt(dayOfMonth)
    }

    class ResultCreator : Parcelable.Creator<DatePickerResult> {
        override fun createFromParcel(parcel: Parcel): DatePickerResult {
            return DatePickerResult(parcel.readInt(), parcel.readInt(), parcel.readInt())
        }
        override fun newArray(size: Int) = arrayOfNulls<DatePickerResult>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DatePickerResult> = ResultCreator()
    }
}
