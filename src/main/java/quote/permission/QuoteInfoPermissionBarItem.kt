/*
 * One permission bar icon, given by a local drawable resource or a server icon ID.
 */
package quote.permission

import androidx.annotation.DrawableRes

data class QuoteInfoPermissionBarItem(
    val id: String,
    @param:DrawableRes val iconResId: Int?,
    val serverIconId: String?,
)
