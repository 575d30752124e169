/*
 * Decides what happens when an FYI disclaimer is tapped: a row click is handed back to the adapter
 * with its URL template, and any other origin opens the disclaimer text in an
 * ImpactDisclaimerBottomSheetDialog on the bound activity.
 */
package atws.impact.fyi

import androidx.fragment.app.FragmentActivity
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.fyi.BaseFyiTableModelAdapter
import app.fyi.FyiListSubscription
import utils.CommonUtils2

class ImpactFyiSubscription(key: SubscriptionKey) : FyiListSubscription(key) {

    override fun onDisclaimerClicked(adapter: BaseFyiTableModelAdapter, disclaimerText: String, origin: BaseFyiTableModelAdapter.Origin, urlTemplate: String?) {
        if (origin == BaseFyiTableModelAdapter.Origin.ROW_CLICK) {
            adapter.onOriginRequested(origin, urlTemplate)
        } else {
            (boundActivity() as ImpactNotificationActivity?).let { activity: FragmentActivity? ->
                if (activity != null)
                    ImpactDisclaimerBottomSheetDialog.newInstance(disclaimerText).show(activity.supportFragmentManager, "")
                else
                    CommonUtils2.logError("Disclaimer cannot be displayed due to missing activity.")
            }
        }
    }


    override fun getSubscriptionName(): String = "ImpactFyiSubscription"
}
