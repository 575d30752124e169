/*
 * Runs the sign-up page as a RestApi_JSI web app with a plain BaseWebAppSubscription. A back press
 * that the base fragment doesn't consume is reported to the subscription as a close request.
 */
package atws.impact.welcome.signup

import atws.activity.melneno.BaseWebAppSubscription
import android.view.View
import atws.activity.base.StateFlags
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import melneno.WebAppType

class SignUpFragment: RestWebAppFragment<BaseWebAppSubscription>() {
    override fun getWebAppType() = WebAppType.RestApi_JSI

    override fun handleBackPress(): Boolean {
        val processed = super.handleBackPress()
        // Only an unconsumed press notifies the subscription; the result is returned unchanged, so
        // the caller still handles it.
        if (!processed) {
            getSubscription().onCloseRequested()
        }
        return processed
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?) = BaseWebAppSubscription(
        key, webAppParams
    )

    /**
     * Returns null when the back press was consumed and true when it fell through to a close
     * request.
     */
    override fun onNavMenuClick(v: View?) = if (handleBackPress()) null else true

    override fun getBackAction() = StateFlags.HISTORY_BACK

    override fun getScreenName() = "SignUpFragment"
}
