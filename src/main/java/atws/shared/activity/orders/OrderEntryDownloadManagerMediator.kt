/*
 * Downloads a PDF through the base DownloadManagerMediator while keeping the request data that
 * produced it. On failure, the custom completion receiver adds that data to the failure reason.
 * When getUrl3 gives a non-empty address, the receiver first fetches an error explanation from it
 * over HTTP and puts the response or the fetch error ahead of the original data. Call
 * downloadWithOriginalData to start, and refreshData after success so stale data does not show up
 * in a later report.
 */
package atws.shared.activity.orders

import android.content.BroadcastReceiver
import android.content.Context
import app.http3.HttpRequestTask
import app.http3.HttpRequester
import app.logging.Logger
import app.logging.StringUtils
import atws.shared.web.DownloadManagerMediator
import atws.shared.web.OpenDownloadedContentBcastReceiver
import utils.StringCallback
import java.nio.charset.StandardCharsets

class OrderEntryDownloadManagerMediator(
    helper: DownloadManagerMediator.DownloadHelper,
    logger: Logger,
    callback: StringCallback,
) : DownloadManagerMediator(helper, logger, callback) {

    /**
     * Request data from the last downloadWithOriginalData call, appended to failure messages until
     * refreshData clears it.
     */
    private var originalData: String? = null

    /**
     * A new receiver is created for each download id l and bound to this mediator, so it can read
     * getUrl3 and the original data.
     */
    override fun createCompletionReceiver(l: Long): BroadcastReceiver =
        ExtraActionsOnFailContentBcastReceiver(l, callBack, log)

    override fun getLogName(): String = "DownloadFileListener"

    /**
     * Returns "ABSENT" when the data is null or empty, so failure text always names something.
     */
    fun originalDataOrAbsent() =
        if (StringUtils.isNotEmpty(originalData)) originalData else "ABSENT"

    /** The download succeeded: the request data kept for a failure report is dropped. */
    fun refreshData() {
        originalData = null
    }

    fun downloadWithOriginalData(url: String, originalData: String) {
        // Stored before the download starts so a failure reported during it can already include
        // the data.
        this.originalData = originalData
        onDownloadStart(url, null, null, "application/pdf", 0)
    }

    inner class ExtraActionsOnFailContentBcastReceiver(l: Long, callback: StringCallback?, logger: Logger) :
        OpenDownloadedContentBcastReceiver(l, callback, logger) {

        override fun getTag() = "ExtraActionsOnFailContentBcastReceiver"

        override fun onDownloadFailed(context: Context, url: String?, reason: String?) {
            // Reads the error-details address from the enclosing mediator, not from the receiver.
            val errorDetailsUrl = this@OrderEntryDownloadManagerMediator.getUrl3()
            if (StringUtils.isNotEmpty(errorDetailsUrl)) {
                val requester = HttpRequester.getInstance()
                val headers = hashMapOf(
                    "Accept" to "application/json",
                    "Content-Type" to "application/json",
                    "User-Agent" to "Mozilla/5.0",
                )
                // The explanation is requested with JSON accept and content-type headers, and the
                // result arrives later through the callback.
                HttpRequester.getInstance().enqueue(
                    HttpRequestTask(requester, errorDetailsUrl!!, null, headers, null),
                    object : StringCallback {

                        override fun onResult(result: Any?) {
                            // super@ExtraActionsOnFailContentBcastReceiver calls the base
                            // receiver's onDownloadFailed, not this override, so reporting does
                            // not loop. The cast throws if the result is not a ByteArray.
                            super@ExtraActionsOnFailContentBcastReceiver.onDownloadFailed(
                                context,
                                url,
                                "${String(result as ByteArray, StandardCharsets.UTF_8)}Original data in request: ${originalDataOrAbsent()}"
                            )
                        }

                        // If the explanation request fails, its reason takes the place of the
                        // explanation in the report.
                        override fun onError2(reason: String?) {
                            super@ExtraActionsOnFailContentBcastReceiver.onDownloadFailed(
                                context,
                                url,
                                "Can't download error report. Reason: ${reason}Original data in request: ${originalDataOrAbsent()}"
                            )
                        }
                    }
                )
            } else {
                // With no explanation address, the download's own reason is kept and the report is
                // made at once, without a network call.
                super.onDownloadFailed(
                    context,
                    url,
                    "$reason Error explanation was not request from service. URL is empty. Original data in request: ${originalDataOrAbsent()}"
                )
            }
        }
    }
}
