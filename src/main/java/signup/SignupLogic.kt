/*
 * Handles signup web-app messages that ask to open login. An "open_login" message is posted to the
 * UI thread, the activity stack is collapsed back to the class of the current top activity, and
 * once that activity is visible the login screen starts. It uses auto-login when the message
 * carries both a credential and a token. OpenLoginCallback links the collapse to the login start,
 * and handleMessage ignores every other method and always returns null.
 */
package signup

import app.logging.StringUtils
import app.nav.AppFacade
import atws.activity.base.ActivityCollapser
import atws.shared.activity.base.ActivityHandler
import atws.shared.app.AppStartupParamsMgr
import atws.shared.app.BaseTwsPlatform
import com.connection.auth2.XYZSessionTokenType
import timing.AppState.mask as maskValue
import org.json.JSONObject
import startup.StartupActivity2
import utils.PrefixedLogger2
import utils.CryptUtils
import android.app.Activity

abstract class SignupLogic {
    companion object {
        private fun openLogin(message: JSONObject?, topActivity: Activity) {
            val data = message?.optJSONObject("data")
            val credential = data?.optString("credential")
            val token = data?.optString("token")

            // Having only one of the two is logged as a warning, but it still falls through to
            // plain login below.
            if ((StringUtils.isNotEmpty(credential) && StringUtils.isEmpty(token)) || (StringUtils.isNotEmpty(token) && StringUtils.isEmpty(credential))) {
                logger.warn("openLogin: credential OR token is missing")
            }

            // Auto-login only when both credential and token are present
            if (StringUtils.isNotEmpty(credential) && StringUtils.isNotEmpty(token)) {
                // Both values go through maskValue before they are logged.
                logger.info("openLogin: with credential=${maskValue(credential)} & token=${maskValue(token)}", true)

                AppStartupParamsMgr.reset()

                // Credential and token are each encrypted with encryptWithMac and passed with the
                // soft-token mask id.
                StartupActivity2.startAutoLogin(
                    topActivity, false,
                    CryptUtils.encryptWithMac(credential),
                    CryptUtils.encryptWithMac(token),
                    XYZSessionTokenType.SOFT_TOKEN.xyzMaskId())
            } else {
                logger.info("openLogin", true)

                StartupActivity2.startLogin(topActivity, false)
            }
        }

        fun handleMessage(rawMessage: JSONObject, method: String?, activity: Activity?): String? {
            when (method) {
                "open_login" -> BaseTwsPlatform.runOnUiThread {
                    startLogin(activity, rawMessage)
                }
                else -> {
                }
            }
            return null
        }

        fun startLogin(activity: Activity?, rawMessage: JSONObject) {
            // A null activity makes the request a no-op.
            activity?.let {
                // The target class is read from the top activity at call time; the CollapseResult
                // carries null data and -1 for both codes.
                ActivityCollapser.instance.collapseWithResult(
                    it, AppFacade.instance().topActivity.javaClass,
                        OpenLoginCallback(rawMessage),
                        ActivityCollapser.CollapseResult(null, -1, -1)
                    )
            }
        }

        private val logger = PrefixedLogger2("SignupLogic->")

        class OpenLoginCallback(private val message: JSONObject) : ActivityHandler {
            override fun onActivityVisibility(topActivity: Activity, visible: Boolean) {
                // Login opens only when visibility becomes true, so a hide event does nothing.
                if (visible) {
                    openLogin(message, topActivity)
                }
            }

            override fun isActivityAttached(topActivity: Activity): Boolean {
                // Attachment is judged by class equality, not by instance, so any activity of the
                // top activity's class counts.
                return StringUtils.areEqual(topActivity::class.java, AppFacade.instance().topActivity.javaClass)
            }
        }
    }
}
