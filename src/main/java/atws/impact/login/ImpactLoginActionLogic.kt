/*
 * Decides what a login tap does and pulls a login token out of incoming deep links. A tap first
 * checks the region: when a region is required and the device has none, a not-supported message is
 * shown and nothing else happens. Otherwise login is requested through the client's login manager
 * if a partner app is detected, or the help screen opens with no main-app intent. handleDeepLink
 * fills the "tk" parameter from the URI path when the scheme matches a supported one, ignoring
 * case.
 */
package atws.impact.login

import android.net.Uri
import android.view.View
import atws.shared.persistent.ConfigStorage
import atws.shared.util.PartnerAppDetector
import app.attrs.Client
import common.BaseUtils
import loginlogic.LoginActionCallback
import app.login2.LoginSimulatedFormController
import app.locale.LoginScreen
import app.tst.access.Region
import utils.CommonUtils2
import utils.PrefixedLogger2

class ImpactLoginActionLogic(provider: LoginScreen) : LoginSimulatedFormController(provider) {
    override fun onLoginClicked(loginButton: View) {
        // The return keeps a device without a region from reaching either login path.
        if (ConfigStorage.instance.isRegionRequired() && Region.findFromDevice().isNone) {
            activity.showRegionNotSupported()
            return
        }

        if (PartnerAppDetector.hasPartnerApp()) {
            val client = Client.getInstance2()

            client.loginManager().requestLogin(LoginActionCallback(this@ImpactLoginActionLogic))
        } else {
            val fragmentActivity = activity.getFragmentActivity()

            ImpactLoginHelpActivity.launch(fragmentActivity, null)
        }
    }

    override fun refreshViews() = Unit

    companion object {
        private val schemes = arrayOf("comexamplepartnerapp", "mauth")

        fun getSupportedSchemes() = schemes

        val logger = PrefixedLogger2("PartnerLoginActLogic.")

        fun handleDeepLink(action: Uri, params: MutableMap<String, String>) {
            // A token that is already present is never overwritten.
            if (params.containsKey("tk")) return

            for (scheme in getSupportedSchemes()) {
                if (CommonUtils2.equalsIgnoreCase(action.scheme, scheme)) {
                    val path = action.path
                    if (BaseUtils.isNotEmpty(path)) {
                        // The first character of the path is dropped
                        path?.let {
                            // For example, the path "/abc" becomes the token "abc".
                            params["tk"] = it.replaceFirstChar { "" }
                        }

                        // Stops at the first matching scheme with a non-empty path; with an empty
                        // path the loop goes on, and no token is set.
                        return
                    }
                }
            }
        }
    }
}
