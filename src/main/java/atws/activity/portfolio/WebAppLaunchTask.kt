/*
 * SsoTask that, when executed, adds account and theme parameters to a copy of the given action and
 * opens it through SsoAuthenticator.
 */
package atws.activity.portfolio

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import atws.shared.util.ThemeUtils
import ssoserver.SsoAction
import app.sso.SsoAuthenticator
import app.sso.SsoTask

internal class WebAppLaunchTask(
    manager: FragmentManager,
    private val action: SsoAction,
    private val account: String?,
    private val activity: FragmentActivity,
) : SsoTask(manager) {
    override fun onExecute() {
        // Both account keys get the same value, which may be null.
        val actionWithAccount = action.copy().addParams(
            mapOf(
                "accountId" to account,
                "account" to account,
                "theme" to ThemeUtils.getThemeType(activity).idForWebApp,
            )
        )
        SsoAuthenticator.openSsoByType(activity, actionWithAccount)
    }
}
