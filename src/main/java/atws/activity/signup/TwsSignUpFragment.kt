/*
 * A signup web view fragment whose only change from its base is to supply a SignupWebSubscription,
 * built from the given key and params.
 */
package atws.activity.signup

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import signup.SignupWebSubscription

class TwsSignUpFragment : Gen2WebViewFragment() {

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): Gen2WebViewSubscription =
            SignupWebSubscription(key, params)
}
