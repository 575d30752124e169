/*
 * Hosts the post-trade experience screen as one full-width fragment, which gets the intent extras
 * as its arguments. That fragment owns the subscription this activity reports, and it is given
 * this activity as its host each time a child fragment registers. Dismissal goes back, and leaving
 * for good bumps the order-submit counter.
 */
package atws.impact.orders.posttrade

import androidx.fragment.app.Fragment
import app.activity.base.FinishingBaseActivity
import app.dialog2.DismissListener
import atws.activity.base.BaseActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.CounterMgr

class ImpactPostTradeExperienceActivity: FinishingBaseActivity(), DismissListener {

    override fun getActivity2(): BaseActivity = this

    override fun isSplitLayoutEnabled() = false

    override fun registerFragment(childFragment: Fragment) {
        super.registerFragment(childFragment)
        (mainFragment as ImpactPostTradeExperienceFragment).attachHost(this)
    }

    override fun createMainFragment(): ImpactPostTradeExperienceFragment {
        return ImpactPostTradeExperienceFragment.create().apply { arguments = intent.extras }
    }

    override fun isMaxWidthDisabled() = true

    override fun getSubscription4(): BaseSubscription = (mainFragment!! as ImpactPostTradeExperienceFragment).subscription

    override fun onDismiss() { onBackPressed() }
    override fun getSubscriptionName() = "ImpactPostTradeExperienceActivity"


    override fun onPause() {
        super.onPause()
        // Checking isFinishing skips pauses that don't end the activity, such as moving to the
        // background.
        if (isFinishing)
            CounterMgr.increment(CounterMgr.CounterType.ORDER_SUBMIT)
    }
}
