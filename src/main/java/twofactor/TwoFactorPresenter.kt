package twofactor

import android.content.Context
import android.content.res.ColorStateList
import atws.activity.navmenu.MenuItemTwoFactorHolder
import atws.activity.navmenu.TwoFactorHelpItem

/**
 * The two factor section of the security settings: what the navigation menu's two factor item
 * shows for the holder's actions, read by the settings screen.
 */
class TwoFactorPresenter(context: Context, val holder: MenuItemTwoFactorHolder) {

    private val item = TwoFactorHelpItem(context, holder)

    /** The activation help link, null when no activation is offered. */
    val linkText: String?
        get() = item.linkText

    fun iconResId(): Int = item.icon

    fun iconTint(): ColorStateList? = item.iconTint

    fun contentText(): CharSequence? = item.title

    /** The text of the primary action. */
    fun primaryActionText(): CharSequence = item.action

    /** The string resource of the secondary action; 0 when there is none. */
    fun secondaryActionText(): Int = item.titleId
}
