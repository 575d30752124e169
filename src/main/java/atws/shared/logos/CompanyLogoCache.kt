/*
 * Finds a company's logo for a caller and keeps track of requests that are still waiting on a
 * download. loadLogo answers at once from StockLogoLoader's bitmap cache when it can. Otherwise it
 * queues a PendingRequest under the file's cache key and asks the loader to fetch the file, and
 * onLogoLoaded removes that request again once a bitmap arrives. When the download listener
 * reports a file as up to date or failed, each queued request for that key is re-requested through
 * loadForConid. A self-rescheduling daemon timer drops requests older than TIMEOUT_MS. The
 * object's init block registers the listener and starts the timer.
 */
package atws.shared.logos

import android.graphics.Bitmap
import atws.shared.logos.CompanyLogoManager.CompanyLogoType
import app.contracts.ComboContract
import control.ContractHolder
import app.image.ImageCache
import app.image.ImageCache.CacheResult
import app.logging.StringUtils
import ixrivik.BaseRemoteFileDownloader
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object CompanyLogoCache {
    // Requests waiting for a logo file, keyed by the downloader's file key
    private val pendingRequests = ConcurrentHashMap<String, CopyOnWriteArrayList<PendingRequest>>()

    /**
     * One caller's wait for a logo; timestamp is the creation time in milliseconds and is what
     * isExpired compares against.
     */
    class PendingRequest(
        val companyId: Int,
        val logoType: CompanyLogoType,
        val targetId: String,
        val callback: ImageCache.ImageCallback,
        val timestamp: Long
    )
    /**
     * Only complete results reach the caller, so intermediate results from the loader are ignored.
     */
    private class PendingLogoCallback(private val request: PendingRequest):
        ImageCache.ResultCallback {
        override fun onResult(response: CacheResult) {
            if (response.isComplete) {
                request.callback.onBitmap(response.bitmap)
            }
        }
    }

    /**
     * Serves both as the age limit for a pending request and as the delay between cleanup runs.
     */
    private const val TIMEOUT_MS = 15000L
    private var cleanupTimer: Timer? = null

    private val changeListener = object : BaseRemoteFileDownloader.DownloadListener2 {
        override fun onFileLoaded(filePath: String?, url: String?) {
            pendingRequests.remove(filePath)
        }

        override fun onFileUpToDate(filePath: String?, url: String?) {
            retryPending(filePath)
        }

        override fun onFileFailed(filePath: String?, url: String?) {
            retryPending(filePath)
        }

        // The whole list is removed atomically before the retries, so a second notification for
        // the same key finds nothing and cannot retry the same requests again.
        fun retryPending(filePath: String?) {
            val requests = pendingRequests.remove(filePath)
            requests?.forEach { request ->
                StockLogoLoader.getInstance().loadForConid(
                    request.companyId, request.logoType, request.targetId, PendingLogoCallback(request)
                )
            }
        }
    }

    init {
        init()
    }

    fun init() {
        StockLogoLoader.getInstance().registerCallback(changeListener)
        startCleanupTimer()
    }

    private fun startCleanupTimer() {
        stopCleanupTimer()
        // The daemon thread does not keep the process alive; a fresh Timer is built for each run
        // because the task is scheduled only once.
        cleanupTimer = Timer("CompanyLogoManagerV2-cleanup", true).apply {
            schedule(CleanupTask(), TIMEOUT_MS)
        }
    }

    private fun stopCleanupTimer() {
        cleanupTimer?.cancel()
        cleanupTimer = null
    }

    fun shutdown() {
        StockLogoLoader.getInstance().removeCallback(changeListener)
        stopCleanupTimer()
        pendingRequests.clear()
    }

    // Drops timed-out requests, then schedules the next run
    private class CleanupTask : TimerTask() {
        override fun run() {
            removeExpiredEntries()
            // This cancels the timer whose task is running now, which lets the current run finish
            // and then replaces it with a new one-shot timer.
            startCleanupTimer()
        }
    }

    private fun removeExpiredEntries() {
        val currentTime = System.currentTimeMillis()
        // Iterating over a snapshot of the keys lets compute change or remove entries without
        // disturbing the loop.
        for (key in Collections.list(pendingRequests.keys())) {
            // When the lambda returns null, compute deletes the key, so empty lists never stay in
            // the map.
            pendingRequests.compute(key) { _, requests -> removeExpired(currentTime, key, requests) }
        }
    }

    private fun removeExpired(
        currentTime: Long,
        key: String,
        requests: CopyOnWriteArrayList<PendingRequest>?
    ): CopyOnWriteArrayList<PendingRequest>? {
        requests?.removeAll { request -> isExpired(currentTime, request) }
        return if (requests.isNullOrEmpty()) null else requests
    }

    private fun isExpired(currentTime: Long, request: PendingRequest): Boolean {
        // A request stamped at 1000 is expired at 16001, because 15001 > 15000, but it is kept at
        // exactly 16000.
        return currentTime - request.timestamp > TIMEOUT_MS
    }

    fun onLogoLoaded(
        key: String,
        request: PendingRequest,
        callback: ImageCache.ImageCallback,
        companyId: Int?,
        logoType: CompanyLogoType?,
        logoId: String?,
        response: CacheResult)
    {
        val bitmap = response.bitmap
        // Any bitmap is delivered, even from an incomplete result, and its request leaves the
        // queue.
        if (bitmap != null) {
            removePending(key, request)
            callback.onBitmap(bitmap)
        } else if(response.isComplete) {
            // A result that completed without a bitmap triggers a download attempt; the queued
            // request stays and waits for the listener's retry or the timeout.
            StockLogoLoader.getInstance().loadIfValid(companyId, logoType, logoId)
        }
    }

    private fun removePending(key: String, request: PendingRequest) {
        pendingRequests.compute(key) { _, requests ->
            removeRequest(request, key, requests)
        }
    }

    private fun removeRequest(request: PendingRequest, key: String, requests: CopyOnWriteArrayList<PendingRequest>?): CopyOnWriteArrayList<PendingRequest>? {
        requests?.remove(request)
        return if (requests.isNullOrEmpty()) null else requests
    }

    fun getCachedBitmap(companyId: Int?, logoType: CompanyLogoType): Bitmap? {
        return StockLogoLoader.getInstance().getBitmap(companyId, logoType)
    }

    fun requestLogoForItem(
        holder: ContractHolder?,
        logoType: CompanyLogoType,
        i: Int,
        callback: ImageCache.ImageCallback
    ) {
        // The item index is used as the target id in string form, for example 3 becomes "3".
        requestLogoForTarget(holder, logoType, i.toString(), callback)
    }

    fun requestLogoForTarget(
        holder: ContractHolder?,
        logoType: CompanyLogoType,
        targetId: String,
        callback: ImageCache.ImageCallback) {
        // If the holder or its contract is null, the callback is never called, unlike an invalid
        // id in loadLogo, which yields null.
        if (holder != null) {
            val contract: ComboContract? = holder.sourceType
            if (contract != null) {
                val conId = contract.conId
                loadLogo(conId, logoType, targetId, callback)
            }
        }
    }

    fun requestLogoById(companyId: Int?, logoType: CompanyLogoType, id: Int, callback: ImageCache.ImageCallback) {
        loadLogo(companyId, logoType, id.toString(), callback)
    }

    private fun loadLogo(companyId: Int?, logoType: CompanyLogoType, targetId: String, callback: ImageCache.ImageCallback) {
        // A missing or invalid id is answered with null at once and is never queued.
        if (companyId == null || StringUtils.isInvalidId(companyId)) {
            callback.onBitmap(null)
            return
        }
        val cachedLogo: Bitmap? = getCachedBitmap(companyId, logoType)
        if (cachedLogo != null) {
            callback.onBitmap(cachedLogo)
            return
        }
        val logoId = LogoLoader.getLogoId()
        val fileName = StockLogoLoader.getInstance().buildImageUrl(companyId, logoType, logoId)
        // Pending requests are keyed by this loader key, which comes from the image URL, so
        // requests for the same company, type and logo id share one list.
        val cacheKey = StockLogoLoader.getInstance().buildKey(fileName)
        val pendingRequest = PendingRequest(companyId, logoType, targetId, callback, System.currentTimeMillis())
        // The request is queued before fetchBitmap, so a response arriving during that call can
        // find and remove it.
        pendingRequests.computeIfAbsent(cacheKey) { CopyOnWriteArrayList() }.add(pendingRequest)
        StockLogoLoader.getInstance().fetchBitmap(
            fileName, targetId) {
                response: CacheResult -> onLogoLoaded(cacheKey, pendingRequest, callback,
                                            companyId, logoType, logoId, response)
        }
    }
}
