/*
 * A Material date picker validator that accepts dates from start to end, both inclusive. The
 * default bounds leave either side open. Both bounds are written to and read from a Parcel so the
 * picker can rebuild the validator.
 */
package navigation

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints

/**
 * A CalendarConstraints.DateValidator that accepts dates between start and end, inclusive.
 */
class DateRangeValidator(val start: Long = Long.MIN_VALUE, val end: Long = Long.MAX_VALUE): CalendarConstraints.DateValidator {

    /**
     * The values are read in the order writeToParcel writes them: start, then end.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readLong())

    override fun isValid(date: Long): Boolean {
        // With start 100 and end 200, the dates 100 and 200 pass while 99 and 201 fail.
        return date <= end && start <= date
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(start)
        parcel.writeLong(end)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable needs this CREATOR companion to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<DateRangeValidator> {
        override fun createFromParcel(parcel: Parcel): DateRangeValidator {
            return DateRangeValidator(parcel)
        }

        override fun newArray(size: Int): Array<DateRangeValidator?> {
            return arrayOfNulls(size)
        }
    }
}
