/*
 * One screener filter, a code and a value, that Gson serializes by @SerializedName, compares by
 * value and passes through Android Parcels.
 */
package atws.activity.screenersv2.list

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ScreenerFilter(
        @SerializedName("code") val code: String,
        @SerializedName("value") val value: String
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenerFilter) return false
        if (code != other.code) return false
        if (value != other.value) return false
        return true
    }

    /**
     * The hash uses the same two fields as equals.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "Filter(code=$code, value=$value)"
    }

    /**
     * Writes code then value; createFromParcel reads them back in that same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(code)
            writeString(value)
        }
    }

    /**
     * Zero means the object holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScreenerFilter> {
        override fun createFromParcel(parcel: Parcel): ScreenerFilter {
            // A null string in the parcel throws on !!.
            return ScreenerFilter(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ScreenerFilter?> {
            // Filled with nulls, as Parcelable.Creator.newArray returns.
            return arrayOfNulls(size)
        }
    }
}
