/*
 * Customizes the option exercise screen. After the base FAQ tracking runs, each toolbar view found
 * under "FAQ" gets a click binding under the "options_exercise" key. Data comes through a
 * subscription whose survival level ends it on disconnect.
 */
package atws.impact.options.exercise

import android.os.Bundle
import atws.activity.exercise.OptionExerciseFragment
import atws.activity.exercise.OptionExerciseSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.LinksUtils2
import atws.shared.web.WebAppParams

class ImpactOptionExerciseFragment : OptionExerciseFragment() {

    override fun getLogTag() = "ImpactOptionExerciseFragment"

    override fun applyFaqTracking(args: Bundle?) {
        super.applyFaqTracking(args)
        // The toolbar helper and the lookup can each return null, and either case skips the
        // binding.
        getToolbarHelper()?.findViewInToolbar("FAQ")?.forEach {
            LinksUtils2.bindFaqClick(it, "options_exercise")
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams): OptionExerciseSubscription {
        return Subscription(key, initData)
    }

    class Subscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams) : OptionExerciseSubscription(key, initData) {

        override fun getSurvivalLevel() = BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT
    }
}
