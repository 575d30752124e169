/*
 * Wraps a click listener and forwards a click only when more than timeoutMillis has passed since
 * the last forwarded click. Dropped clicks are logged and do not reset the timer, and the first
 * click always passes.
 */
package atws.shared.util

import android.view.View
import android.view.View.OnClickListener

import utils.CommonUtils2

class PacedClickListener(
    private val delegate: OnClickListener,
    private val timeoutMillis: Int = 1000,
) : OnClickListener {

    private var lastClickTime = 0L

    override fun onClick(v: View?) {
        val currentTime = System.currentTimeMillis()
        val timeBetweenClicks = currentTime - lastClickTime
        // With a timeout of 1000, clicks at 0, 600 and 1200 ms forward the first and third; a gap
        // of exactly 1000 is dropped.
        if (timeBetweenClicks > timeoutMillis) {
            lastClickTime = currentTime
            delegate.onClick(v)
        } else {
            CommonUtils2.log("PacedClickListener: click ignored because it happened too soon after the previous one. " +
                    "timeBetweenClicks=$timeBetweenClicks, timeout=$timeoutMillis", true)
        }
    }
}
