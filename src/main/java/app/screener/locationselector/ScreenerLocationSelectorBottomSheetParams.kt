/*
 * Carries a bottom sheet's chosen locations and its selector string between Android components
 * through hand-written Parcelable code. writeToParcel writes the list and then the string, and
 * SelectorParamsCreator must read them back in that same order. Equality and hashing cover both
 * fields.
 */
package app.screener.locationselector

import android.os.Parcel
import android.os.Parcelable

class ScreenerLocationSelectorBottomSheetParams(
    val selectedLocationList: List<String>,
    val selector: String
) : Parcelable {
    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenerLocationSelectorBottomSheetParams) return false

        // List equality compares elements in order, so ["A","B"] and ["B","A"] make unequal
        // params.
        if (selectedLocationList != other.selectedLocationList) return false
        if (selector != other.selector) return false

        return true
    }

    override fun hashCode(): Int {
        var result = selectedLocationList.hashCode()
        result = 31 * result + selector.hashCode()
        return result
    }

    override fun toString(): String {
        return "ScreenerLocationSelectorBottomSheetParams(selectedLocationList=$selectedLocationList, selector=$selector)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(selectedLocationList)
        dest.writeString(selector)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScreenerLocationSelectorBottomSheetParams> = SelectorParamsCreator()
    }

    class SelectorParamsCreator : Parcelable.Creator<ScreenerLocationSelectorBottomSheetParams> {
        override fun createFromParcel(source: Parcel): ScreenerLocationSelectorBottomSheetParams {
            return ScreenerLocationSelectorBottomSheetParams(
                selectedLocationList = source.createStringArrayList(),
                selector = source.readString()
            )
        }

        /**
         * Builds the typed array Android uses when it unparcels arrays of these params; every
         * entry starts as null.
         */
        override fun newArray(size: Int): Array<ScreenerLocationSelectorBottomSheetParams?> {
            return arrayOfNulls(size)
        }
    }
}
