/*
 * Gives activity logic two overrides. Its alert action opens the complete application through
 * SsoAuthenticator and marks Control active. It builds an account menu when the navigation menu is
 * disabled in ConfigStorage, and otherwise uses NavMenuBuilder.
 */
package atws.activity.base

import android.app.Activity
import android.view.View
import atws.activity.navmenu.BaseNavMenu
import atws.activity.navmenu.NavMenuBuilder
import atws.activity.navmenu.accountmenu.AccountMenuNavMenu
import atws.shared.persistent.ConfigStorage
import control.Control
import app.sso.SsoAuthenticator

open class ActivityNavigationMenu(activityInterface: ActivityLogic.Host) : ActivityLogic(activityInterface) {
    override fun showActivityAlert(activity: Activity) {
        SsoAuthenticator.openCompleteApplication(activity)
        Control.instance().setActive(true)
    }

    override fun createNavMenu(view: View, activity: BaseActivity): BaseNavMenu {
        return if (!ConfigStorage.instance.isNavMenuEnabled()) {
            AccountMenuNavMenu(view, activity)
        } else {
            NavMenuBuilder(view, activity)
        }
    }
}
