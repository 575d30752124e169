/*
 * Opens the signup web page in a Gen2 web view screen. The launcher builds an Intent that carries
 * WebAppParams with the signup URL for the given type and with SSO authentication skipped. The
 * activity then passes those intent extras to a TwsSignUpFragment as its arguments.
 */
package atws.activity.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.shared.util.LinksUtils
import atws.shared.web.WebAppParams

class TwsSignUpActivity : Gen2WebViewActivity() {

    companion object Launcher {

        @JvmStatic
        fun start(activity: Activity, type: LinksUtils.TwsSignupType?) {
            activity.startActivity(createIntent(activity, type))
        }

        @JvmStatic
        fun startForResult(fragment: Fragment, type: LinksUtils.TwsSignupType?, requestCode: Int) {
            fragment.startActivityForResult(createIntent(fragment.requireContext(), type), requestCode)
        }

        fun createIntent(context: Context?, type: LinksUtils.TwsSignupType?): Intent {
            return Intent(context, TwsSignUpActivity::class.java).apply {
                // The params travel as an intent extra and reach the fragment through
                // createMainFragment, which copies all intent extras into the fragment's
                // arguments.
                putExtra("atws.activity.webapp.url.data", WebAppParams().apply {
                    baseUrl = LinksUtils.getSignupUrl(type)
                    skipSsoAuthentication = true
                })
            }
        }
    }

    override fun createMainFragment(): Gen2WebViewFragment = TwsSignUpFragment().apply {
        arguments = intent.extras
    }

    override fun getSubscriptionName(): String = "TwsSignUpActivity"
}
