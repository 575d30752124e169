/*
 * Activity titled "Popular Lists" that hosts the list web-app container fragment, handing it the
 * launching intent's extras as arguments; the shown code never uses the Frag type parameter.
 */
package atws.impact.list

import atws.activity.base.GuardedActivity
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import app.impact2.ImpactWindowActivity

class ImpactListWebappActivity<Frag : ImpactContainerForWebAppWithAccountSelector<*>> : ImpactWindowActivity(), GuardedActivity {

    override fun getSubscriptionName(): String {
        return "ImpactListWebappActivity"
    }

    override fun getToolbarTitle(): String = "Popular Lists"

    override fun createMainFragment(): ImpactContainerForWebAppWithAccountSelector<*> {
        return ImpactListWebAppContainerFragment().also {
            it.arguments = intent.extras
        }
    }

    companion object {}
}
