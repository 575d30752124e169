/*
 * Activity that shows the lens web app. createIntent targets this class, and createMainFragment
 * wraps a new container fragment that receives the launching intent's extras, so they reach the
 * child web-app fragment.
 */
package atws.impact.lens.imp

import android.content.Context
import android.content.Intent
import atws.activity.base.GuardedActivity
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import app.impact2.ImpactWindowActivity

open class ImpactImpLensWebAppActivity<Frag : ImpactContainerForWebAppWithAccountSelector<*>> :
    ImpactWindowActivity(),
    GuardedActivity {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, ImpactImpLensWebAppActivity::class.java)
        }
    }

    override fun getSubscriptionName(): String {
        return "ImpactImpLensWebAppActivity"
    }

    override fun createMainFragment(): ImpactContainerForWebAppWithAccountSelector<*> {
        return ImpactImpLensContainerFragment().also {
            // Passing the intent extras as arguments is what lets the container forward them to
            // ImpLensWebAppFragment.newInstance.
            it.arguments = intent.extras
        }
    }
}
