/*
 * A navigation item that adds a details line; if omitted, both details and shortCaption default to
 * the caption.
 */
package app.impact.menu

import android.content.Intent
import androidx.annotation.DrawableRes

import atws.activity.navmenu.NavMenuItem2

open class MenuItemBasicHolder @JvmOverloads constructor(
    caption: String,
    @DrawableRes drawableId: Int?,
    val details: String? = caption,
    intent: Intent,
    shortCaption: String = caption
) : NavMenuItem2(caption, shortCaption, drawableId, intent)
