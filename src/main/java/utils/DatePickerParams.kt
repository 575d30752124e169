package utils

import android.os.Parcel
import android.os.Parcelable

/**
 * @param year year
 * @param monthValue month of year
 * @param dayOfMonth day of month
 * @param addClearButton whether to add 'Clear' button to the DatePickerDialog
 * @param minDateMillisInDefaultTimeZone minimum selectable date time (in millis) converted to the default time zone
 * @param maxDateMillisInDefaultTimeZone maximum selectable date time (in millis) converted to the default time zone
 */
data class DatePickerParams(val year: Int, val monthValue: Int, val dayOfMonth: Int,
                       val addClearButton: Boolean = false,
                       val minDateMillisInDefaultTimeZone: Long? = null,
                       val maxDateMillisInDefaultTimeZone: Long? = null) : Parcelable {

    override fun describeContents() = 0

    override fun toString() = "DatePickerDialogFragmentParams(year=$year, monthValue=$monthValue, dayOfMonth=$dayOfMonth" +
            ", addClearButton=$addClearButton, minDateMillisInDefaultTimeZone=$minDateMillisInDefaultTimeZone" +
            ", maxDateMillisInDefaultTimeZone=$maxDateMillisInDefaultTimeZone)"

    /**
     * The write order here must match the read order in createFromParcel exactly. Each nullable
     * bound is written as an int flag (0 = null, 1 = present) followed by the long only when
     * present.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(year)
        dest.writeInt(monthValue)
        dest.writeInt(dayOfMonth)
        dest.writeInt(if (addClearButton) 1 else 0)
        // For example, min = null and max = 5 gives year, month, day, clear, 0, 1, 5L.
        minDateMillisInDefaultTimeZone.let {
            if (it == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeLong(it)
            }
        }
        maxDateMillisInDefaultTimeZone.let {
            if (it == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeLong(it)
            }
        }
    }

    companion object {
        /**
         * Android looks up a static CREATOR field through reflection, so it must be a field rather
         * than a property getter.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<DatePickerParams> = ParamsCreator()
    }

    class ParamsCreator : Parcelable.Creator<DatePickerParams> {
        override fun createFromParcel(parcel: Parcel): DatePickerParams {
            // Kotlin evaluates arguments left to right, so these reads follow the write order.
            // Each flag read decides whether the following long is consumed.
            return DatePickerParams(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    if (parcel.readInt() == 0) null else parcel.readLong())
        }

        override fun newArray(size: Int) = arrayOfNulls<DatePickerParams>(size)
    }
}
