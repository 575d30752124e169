/*
 * Bundles the contract selector's subscription params with an optional watchlist name suggestion
 * and parcels both into one stream. The nested params write themselves first and the suggestion
 * follows as a nullable string. ParamsCreator reads them back in that same order through the
 * nested CREATOR, so changing only one side misaligns the parcel.
 */
package app.watchlist.contractselector

import contractselector.ContractSelectorSubscriptionParams
import android.os.Parcel
import android.os.Parcelable

class WatchlistContractSelectorParams(
    val contractSelectorSubscriptionParams: ContractSelectorSubscriptionParams,
    val initialNameSuggestion: String?
) : Parcelable {

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WatchlistContractSelectorParams) return false

        if (contractSelectorSubscriptionParams != other.contractSelectorSubscriptionParams) return false
        if (initialNameSuggestion != other.initialNameSuggestion) return false

        return true
    }

    override fun hashCode(): Int {
        var result = contractSelectorSubscriptionParams.hashCode()
        // A null suggestion adds 0, so in that case the hash is 31 times the params' hash.
        result = 31 * result + (initialNameSuggestion?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WatchlistContractSelectorFragmentParams(" +
                "contractSelectorSubscriptionParams=$contractSelectorSubscriptionParams, " +
                "initialNameSuggestionForNewWatchlist=$initialNameSuggestion" +
                ")"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The nested params write straight into dest with no length prefix, so the nested reader
        // must consume exactly what this writes.
        contractSelectorSubscriptionParams.writeToParcel(dest, flags)
        dest.writeString(initialNameSuggestion)
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<WatchlistContractSelectorParams> = ParamsCreator()
    }

    class ParamsCreator : Parcelable.Creator<WatchlistContractSelectorParams> {
        override fun createFromParcel(source: Parcel) = WatchlistContractSelectorParams(
            ContractSelectorSubscriptionParams.CREATOR.createFromParcel(source),
            source.readString()
        )

        /**
         * Typed array for Android's array unparceling, with every entry starting as null.
         */
        override fun newArray(size: Int) = arrayOfNulls<WatchlistContractSelectorParams?>(size)
    }
}
