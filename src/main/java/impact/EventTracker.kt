package impact

import android.app.Activity
import android.view.View
import app.impact.menu.ImpactNavMenu
import app.sso.SsoAuthenticator
import atws.activity.base.ActivityLogic
import atws.activity.base.BaseActivity
import atws.activity.navmenu.BaseNavMenu
import control.Control

/**
 * The activity logic of the impact app: its screens get the impact navigation menu. A pending
 * account application is completed the same way as in the classic app.
 */
open class EventTracker(host: ActivityLogic.Host) : ActivityLogic(host) {

    override fun showActivityAlert(activity: Activity) {
        SsoAuthenticator.openCompleteApplication(activity)
        Control.instance().setActive(true)
    }

    override fun createNavMenu(view: View, activity: BaseActivity): BaseNavMenu = ImpactNavMenu(view, activity)
}
