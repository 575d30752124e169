/*
 * Wires the FYI list screen to an ImpactFyiSubscription and to ConfiguredFyiListLogic, which is
 * imported under the alias ImpactFyiListLogic.
 */
package atws.impact.fyi

import atws.activity.fyi.BaseFyiFragment
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.fyi.BaseFyiListLogic
import atws.shared.fyi.ConfiguredFyiListLogic as ImpactFyiListLogic

class ImpactFyiFragment : BaseFyiFragment<ImpactFyiSubscription>() {

    override fun getSubscriptionName(): String = "ImpactFyiFragment"

    /**
     * extraData is ignored; only the key reaches the subscription.
     */
    override fun createSubscription(key: SubscriptionKey, vararg extraData: Any?): ImpactFyiSubscription {
        return ImpactFyiSubscription(key)
    }

    override fun createListLogic(): BaseFyiListLogic = ImpactFyiListLogic(this)

}
