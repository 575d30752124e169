/*
 * Stored lists of visible and available item ids, kept in user order.
 */
package manageable

import com.google.gson.annotations.SerializedName

data class ManageableItemConfig(
    @SerializedName("visibleItemIdList") val visibleItemIdList: List<String>,
    @SerializedName("availableItemIdList") val availableItemIdList: List<String>
)
