/*
 * Gives BaseFyiFragment its subscription name, a FyiSubscription factory and a
 * ConfiguredFyiListLogic bound to this fragment.
 */
package atws.activity.fyi

import atws.shared.activity.base.BaseSubscription
import atws.shared.fyi.BaseFyiListLogic
import atws.shared.fyi.ConfiguredFyiListLogic
import app.fyi.FyiSubscription

class FyiFragment : BaseFyiFragment<FyiSubscription>() {
    override fun getSubscriptionName(): String = "FyiFragment"

    /**
     * Any extraData is ignored, and only the key reaches the new subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): FyiSubscription = FyiSubscription(key)

    override fun createListLogic(): BaseFyiListLogic = ConfiguredFyiListLogic(this)
}
