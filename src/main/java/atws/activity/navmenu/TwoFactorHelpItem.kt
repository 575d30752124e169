/*
 * Two-factor help menu item whose activation link is a fixed help page address.
 */
package atws.activity.navmenu

import android.content.Context

class TwoFactorHelpItem(context: Context, menuItemTwoFactorHolder: MenuItemTwoFactorHolder) : TwoFactorMenuItem(context, menuItemTwoFactorHolder) {
    override fun getActivationLink() = "https://help.example/node/3237"
}
