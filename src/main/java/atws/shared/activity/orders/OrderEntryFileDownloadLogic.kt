/*
 * Drives the download button of the order entry screen. A click asks for an order preview through
 * the fragment's subscription. When a download succeeds, the mediator is refreshed, and if the
 * subscription is still marked running, the preview request is retried on the UI thread. The
 * fragment is held only weakly, so each path first checks that it and its subscription still exist
 * and stops otherwise. Download errors and results reach the quote source through the callback,
 * which marks the view failed or succeeded.
 */
package atws.shared.activity.orders

import android.app.Activity
import android.view.View
import atws.app.R
import atws.shared.app.BaseTwsPlatform
import atws.shared.util.BaseUIUtil
import atws.shared.util.PermissionsManager
import atws.shared.web.DownloadManagerMediator
import orders.OrderRulesResponse
import utils.PrefixedLogger2
import utils.StringCallback
import java.lang.ref.WeakReference

class OrderEntryFileDownloadLogic(
    contentView: View,
    fragment: OrderEntryCallbacks
) {
    private val logger = PrefixedLogger2("OrderEntryFileDownloadLogic.DownloadManagerMediator")
    private val downloadButton = contentView.findViewById<View>(R.id.download_icon)
    private val fragmentRef = WeakReference(fragment)
    private val callback = object : StringCallback {
        override fun onError2(error: String?) {
            fragmentRef.get()?.subscription?.quoteSource?.markViewFailed()
        }

        override fun onResult(result: Any?) {
            fragmentRef.get()?.subscription?.quoteSource?.markViewSucceeded()
        }
    }
    val mediator = OrderEntryDownloadManagerMediator(object : DownloadManagerMediator.DownloadHelper {
        override fun getActivity(): Activity? = fragmentRef.get()?.activity
        // No progress UI is reported, so the mediator has nothing to hide.
        override fun isProgressShowing(): Boolean = false
        override fun hideProgress() {}
    }, logger, callback)

    init {
        downloadButton?.setOnClickListener { onDownloadClick(it) }
    }

    private fun onDownloadClick(view: View) {
        requestOrderPreview()
    }

    private fun requestPreviewOnUiThread() {
        requestOrderPreview()
    }

    private fun requestOrderPreview() {
        // The let { return } makes each elvis branch log an error and leave the function when the
        // reference or the subscription is gone.
        val fragment = fragmentRef.get() ?: logger.logError("Fragment reference is null").let { return }
        val subscription = fragment.subscription ?: logger.logError("Failed to request Order Preview - no subscription available").let { return }
        val priceText = fragment.exchange
        if (!priceText.isNullOrEmpty()) {
            subscription.priceText = priceText
            return
        }
        // isRunning is set before the permission request and cleared only if the request returns
        // false. When permission must first be asked for, the flag stays true, and
        // onDownloadComplete later retries this method.
        subscription.isRunning = true
        if (PermissionsManager.requestStoragePermissionsIfNeeded(fragment.activity)) {
            logger.logError("No external storage permission for cost report request")
            return
        }
        subscription.isRunning = false
        subscription.refreshOrderDisplay()
    }

    fun onDownloadComplete(success: Boolean) {
        if (!success) return
        mediator.refreshData()
        val fragment = fragmentRef.get() ?: return
        val subscription = fragment.subscription
        if (subscription != null && subscription.isRunning) {
            BaseTwsPlatform.runOnUiThread { requestPreviewOnUiThread() }
        }
    }

    /** Shows or hides the download button again for the current order rules. */
    fun refresh() {
        updateButtonVisibility(fragmentRef.get()?.subscription?.getRulesResponse())
    }

    fun updateButtonVisibility(data: OrderRulesResponse?) {
        BaseUIUtil.setVisibleOrGone(downloadButton, data?.ruleData?.isCostReport ?: false)
    }
}
