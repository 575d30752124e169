/*
 * Launches the Omnivest web app. createIntent puts the container's arguments into the intent
 * extras. createMainFragment forwards those extras to a new OmnivestContainerFragment, which in
 * turn hands them to its child fragment.
 */
package atws.activity.melneno.restapiwebapp.omnivest

import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.RestWebAppActivity

class OmnivestWebAppActivity : RestWebAppActivity() {

    override fun loggerName() = "OmnivestWebAppActivity"

    override fun createMainFragment() = OmnivestContainerFragment().apply {
        arguments = intent.extras
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, relUrl: String?, params: String?): Intent {
            val intent = Intent(context, OmnivestWebAppActivity::class.java)
            intent.putExtras(OmnivestContainerFragment.createArguments(relUrl, params))
            return intent
        }
    }
}
