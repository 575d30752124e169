/*
 * Opens the Impact Omnivest screen. createIntent stores the bundle from
 * ImpactOmnivestContainerFragment.createArguments as intent extras. createMainFragment gives those
 * extras to a new container fragment, which passes them on to its web app child.
 */
package atws.activity.melneno.restapiwebapp.omnivest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.impact2.ImpactWindowActivity
import atws.activity.base.BaseActivity

class ImpactOmnivestWebAppActivity : ImpactWindowActivity() {

    override fun loggerName() = "ImpactOmnivestWebAppActivity"

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // The container type must be set before the superclass builds the content, so that the
        // coordinator layout is the one created.
        containerType = BaseActivity.ContainerType.COORDINATOR_LAYOUT
        super.onCreateContent(savedInstanceState)
    }

    override fun createMainFragment() = ImpactOmnivestContainerFragment().apply {
        arguments = intent.extras
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, relUrl: String?, params: String?): Intent {
            val intent = Intent(context, ImpactOmnivestWebAppActivity::class.java)
            intent.putExtras(ImpactOmnivestContainerFragment.createArguments(relUrl, params))
            return intent
        }
    }
}
