/*
 * Handles FYI list disclaimer clicks by asking the adapter to open the given origin with the extra
 * string; the disclaimer text itself is not used.
 */
package app.fyi

import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.fyi.BaseFyiTableModelAdapter

class FyiSubscription(key: SubscriptionKey) : FyiListSubscription(key) {
    override fun onDisclaimerClicked(adapter: BaseFyiTableModelAdapter, disclaimerText: String, origin: BaseFyiTableModelAdapter.Origin, s: String?) {
        adapter.onOriginRequested(origin, s)
    }

    override fun getSubscriptionName() = "FyiSubscription"
}
