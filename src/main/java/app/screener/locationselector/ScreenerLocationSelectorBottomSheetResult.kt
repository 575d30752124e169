/*
 * Returns the locations chosen in the bottom sheet as a Parcelable wrapper around one string list.
 * The list is written with writeStringList and rebuilt with createStringArrayList, and equality
 * and hashing depend on the list alone.
 */
package app.screener.locationselector

import android.os.Parcel
import android.os.Parcelable

class ScreenerLocationSelectorBottomSheetResult(val selectedLocationList: List<String>) : Parcelable {
    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenerLocationSelectorBottomSheetResult) return false

        // Order matters here, so the same locations in a different order give a different result.
        if (selectedLocationList != other.selectedLocationList) return false

        return true
    }

    override fun hashCode(): Int {
        // Delegates to the list so that equal results hash alike, which keeps the equals and
        // hashCode contract.
        return selectedLocationList.hashCode()
    }

    override fun toString(): String {
        return "ScreenerLocationSelectorBottomSheetResult(selectedLocationList=$selectedLocationList)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(selectedLocationList)
    }

    companion object {
        /**
         * This static CREATOR field is where Android's Parcelable lookup finds the creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ScreenerLocationSelectorBottomSheetResult> = SelectionResultCreator()
    }

    class SelectionResultCreator : Parcelable.Creator<ScreenerLocationSelectorBottomSheetResult> {
        override fun createFromParcel(source: Parcel): ScreenerLocationSelectorBottomSheetResult {
            return ScreenerLocationSelectorBottomSheetResult(selectedLocationList = source.createStringArrayList())
        }

        override fun newArray(size: Int): Array<ScreenerLocationSelectorBottomSheetResult?> {
            return arrayOfNulls(size)
        }
    }
}
