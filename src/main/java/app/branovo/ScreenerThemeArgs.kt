/*
 * Carries a screener theme id across a Parcel as a single Int, so it can travel in Android
 * bundles.
 */
package app.branovo

import android.os.Parcel
import android.os.Parcelable

class ScreenerThemeArgs(
    val themeId: Int
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(themeId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScreenerThemeArgs> = object : Parcelable.Creator<ScreenerThemeArgs> {
            // Reads back the one Int that writeToParcel wrote.
            override fun createFromParcel(parcel: Parcel): ScreenerThemeArgs =
                ScreenerThemeArgs(parcel.readInt())

            override fun newArray(size: Int): Array<ScreenerThemeArgs?> = arrayOfNulls(size)
        }
    }
}
