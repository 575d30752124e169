/*
 * Starts a LinksNavMenuLogic links load for one links type once a LinksHost fragment is attached
 * and the subscription is running. Either onStartSubscription or onFragmentAttachedLinks can start
 * it, whichever first finds both conditions met. linksLoaded prevents a second start, and stopping
 * clears it so the next start loads again.
 */
package atws.activity.navmenu.accountmenu

import android.app.Activity
import androidx.core.os.bundleOf
import atws.activity.base.BaseFragmentHost
import atws.activity.navmenu.LinksNavMenuLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.links.LinksHost

class AccountMenuSubFragmentSubscription(key: BaseSubscription.SubscriptionKey, private val helper: LinksNavMenuLogic, private val linksType: String) : BaseSubscription(key, true) {
    /**
     * Becomes true only after helper.start runs; it is reset in onStopSubscription.
     */
    private var linksLoaded = false


    override fun getSubscriptionName() = "AccountMenuSubFragmentSubscription"

    override fun onFragmentAttached(fragment: BaseFragmentHost) {
        // The helper callback is cleared on every attach; only onFragmentAttachedLinks sets it
        // again, and only for LinksHost fragments.
        helper.clearCallback()
        super.onFragmentAttached(fragment)
    }

    fun getHelper(): LinksNavMenuLogic {
        return helper
    }

    fun subscribeLinks() {
        if (linksLoaded) return

        val fragmentHost = getFragment()
        // If no LinksHost is attached, linksLoaded stays false, so a later onFragmentAttachedLinks
        // can still start the load.
        if (fragmentHost is LinksHost) {
            val bundle = bundleOf("atws.activity.links.linksType" to linksType)
            helper.start(fragmentHost, bundle)
            linksLoaded = true
        }
    }

    override fun onCreateEmpty(activity: Activity?) = Unit

    override fun onDestroyEmpty(activity: Activity?) = Unit

    override fun onFragmentAttachedLinks(fragment: BaseFragmentHost) {
        super.onFragmentAttachedLinks(fragment)

        if(fragment is LinksHost) {
            helper.setCallback(fragment)
            // A fragment attached before the subscription starts only gets the callback;
            // onStartSubscription then starts the load.
            if (isSubscribed() && !linksLoaded) {
                val bundle = bundleOf("atws.activity.links.linksType" to linksType)
                helper.start(fragment, bundle)
                linksLoaded = true
            }
        }
    }

    override fun onStartSubscription() {
        subscribeLinks()
    }

    override fun onStopSubscription() {
        linksLoaded = false
    }
}
