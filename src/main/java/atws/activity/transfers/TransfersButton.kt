/*
 * Holds one button's title, drawable icon and the action a tap on it triggers.
 */
package atws.activity.transfers

import androidx.annotation.DrawableRes

data class TransfersButton(
    val primaryTitle : String,
    @DrawableRes val iconResId : Int,
    val actionType: ITransfersPageItem.ActionType,
)
