package atws.shared.msg

import atws.shared.app.BaseClient
import java.util.concurrent.ConcurrentHashMap
import text.TextChecks
import utils.PrefixedLogger2

/**
 * Manager for tracking URLs that require mandatory acceptance before user interaction.
 * Handles URL state tracking, download completion monitoring, and loading state management.
 */
object ProspectusMandatoryAcceptanceManager {
    private val LOG = PrefixedLogger2("ProspectusMandatoryAcceptanceManager")
    
    // Map of tracked URLs with their current loading state
    private val trackedUrls = ConcurrentHashMap<String, TrackingContext>()

    class TrackingContext(
        var loadingState: LoadingState = LoadingState.OPENING_LINK,
        var downloadId: Long? = -1
    )

    /**
     * Enum representing the loading state of a tracked URL.
     */
    enum class LoadingState {
        OPENING_LINK,  // URL is being opened
        LOADING_FILE,  // File is being downloaded
        SUCCESS,       // URL has been successfully downloaded
        FAIL           // URL opening or download failed
    }

    /**
     * Checks if all provided URLs have been successfully loaded.
     *
     * @param urls List of URLs to check
     * @return true if all URLs are loaded, false otherwise
     */
    fun areAllUrlsLoaded(urls: List<String>): Boolean {
        // An empty list gives true.
        val result = urls.all { isUrlLoaded(it) }
        LOG.debug("All URLs opened and loaded result: $result", true)
        return result
    }

    private fun addSchemeIfMissing(s: String) =
        if (s.contains("://")) s else "https://$s"

    /**
     * Clears all tracked URLs.
     */
    fun clearTrackedUrls() {
        LOG.info("Cleaning up tracked URLs. Current count: ${trackedUrls.size}")
        // After clearing, later download callbacks find no context and only log.
        trackedUrls.clear()
    }

    /**
     * Finds tracking context by download ID.
     *
     * @param downloadId The download ID to search for
     * @return TrackingContext if found, null otherwise
     */
    private fun findContextByDownloadId(downloadId: Long?): TrackingContext? {
        // A null id finds nothing. If several contexts share an id, whichever the map iteration
        // reaches first is returned.
        return downloadId?.let { id ->
            trackedUrls.values.find { it.downloadId == id }
        }
    }

    /**
     * Checks if any of the provided URLs are in failed state
     *
     * @param urls List of URLs to validate
     * @return True if any URL has FAIL state
     */
    fun isAnyUrlOpenedAndFailed(urls: List<String>): Boolean = urls.any { isUrlOpenedAndFailed(it) }

    /**
     * An untracked URL gives false, the same as one still loading.
     */
    fun isUrlOpenedAndFailed(url: String): Boolean {
        val formattedUrl = addSchemeIfMissing(url)
        val result = trackedUrls[formattedUrl]?.loadingState == LoadingState.FAIL
        if (result) {
            LOG.warning("isUrlOpenedAndFailed() Detected fail. url=$url")
        }
        return result
    }

    /**
     * Untracked and still-loading URLs both give false.
     */
    fun isUrlLoaded(url: String): Boolean {
        val formattedUrl = addSchemeIfMissing(url)
        return trackedUrls[formattedUrl]?.loadingState == LoadingState.SUCCESS
    }

    private fun containsTrackableUrl(urlToOpen: String, listOfTrackableUrls: List<String>): Boolean {
        // urlToOpen is already normalized, so only the list entries need the scheme added.
        return listOfTrackableUrls.any { addSchemeIfMissing(it) == urlToOpen }
    }

    /**
     * Opens the given URL in the browser and starts tracking it,
     * provided it is one of the trackable URLs.
     *
     * @param urlToOpen The URL being opened
     * @param listOfTrackableUrls List of URLs that should be tracked for download completion
     *
     * @return true if tracking was started, false otherwise
     */
    fun openAndTrackUrl(
        urlToOpen: String?,
        listOfTrackableUrls: List<String>
    ): Boolean {
        LOG.debug("Attempting to open and track URL. URL provided: $urlToOpen, trackable URLs count: ${listOfTrackableUrls.size}", true)

        // Nothing is opened or tracked for a null or empty URL or an empty trackable list.
        if (!TextChecks.isNotEmpty(urlToOpen) || listOfTrackableUrls.isEmpty()) {
            return false
        }

        val formattedUrl: String = addSchemeIfMissing(urlToOpen!!)
        if (containsTrackableUrl(formattedUrl, listOfTrackableUrls)) {
            LOG.debug("URL is trackable, added to tracking map and opening: $formattedUrl", true)
            // The entry is written before the browser is launched, so it already exists in
            // LOADING_FILE when a download request arrives. Reopening a URL replaces its old
            // context, resetting any FAIL or SUCCESS and the downloadId back to -1.
            trackedUrls[formattedUrl] = TrackingContext(
                loadingState = LoadingState.LOADING_FILE,
            )
            BaseClient.getInstance().launchBrowserUrl(formattedUrl, true)
            return true
        }
        return false
    }
    /**
     * Registers a download failure, looked up by URL if one is given, otherwise by downloadId.
     *
     * @param downloadUrl The URL that failed to download
     * @param downloadId  DownloadId used when no URL is given
     */
    fun registerDownloadFailure(downloadUrl: String?, downloadId: Long?) {
        if (TextChecks.isNotEmpty(downloadUrl)) {

            // The URL is looked up exactly as given, without adding a scheme, so it only matches
            // the scheme-qualified form used as the key.
            val tracked = trackedUrls[downloadUrl!!]
            if (tracked != null) {
                tracked.loadingState = LoadingState.FAIL
                LOG.warning("Updated loading state to FAIL for URL: $downloadUrl")
            } else {
                LOG.warning("Cannot register download failure - URL not found in tracking map: $downloadUrl")
            }
        } else {
            // A given URL takes precedence, so downloadId is ignored even when that URL is not
            // tracked. With neither a URL nor an id, nothing changes and nothing is logged.
            if (downloadId != null) {

                val trackedByDownloadId = findContextByDownloadId(downloadId)
                if (trackedByDownloadId != null) {
                    trackedByDownloadId.loadingState = LoadingState.FAIL
                    LOG.warning("Updated loading state to FAIL for downloadId: $downloadId")
                } else {
                    LOG.warning("Cannot register download failure - no tracking context found for downloadId: $downloadId")
                }
            }
        }
    }

    /**
     * Registers a download request for a tracked URL,
     * updating the tracking map with the actual downloadId.
     *
     * @param downloadUrl The URL that is being downloaded
     * @param downloadId  The downloadId of the download request
     */
    fun registerDownloadRequest(downloadUrl: String, downloadId: Long) {
        // Check if this URL is already being tracked
        val existingContext = trackedUrls[downloadUrl]
        // The URL is matched as given, with no scheme added. Untracked URLs are ignored, so only
        // URLs opened through openAndTrackUrl get a downloadId.
        if (existingContext != null) {
            // Update the existing tracking context with the downloadId and ensure proper state
            existingContext.loadingState = LoadingState.LOADING_FILE
            // This replaces the -1 default, so later success or failure callbacks can find the
            // context by id.
            existingContext.downloadId = downloadId
            LOG.debug("Updated tracking context for URL: $downloadUrl with downloadId: $downloadId", true)
        } else {
            LOG.debug("Do not register download request - URL not found in tracking map: $downloadUrl", true)
        }
    }

    /**
     * Registers a download completion for a specific downloadId.
     * This method searches through tracked URLs to find the one with the matching downloadId
     * and marks it as SUCCESS.
     *
     * @param downloadId The downloadId of the completed download
     */
    fun registerDownloadSuccess(downloadId: Long?) {
        // Find tracking context by downloadId
        val trackingContext = findContextByDownloadId(downloadId)
        // Only a context whose downloadId was set by registerDownloadRequest (or still matches the
        // default) can be marked SUCCESS.
        if (trackingContext != null) {
            // Mark as SUCCESS
            trackingContext.loadingState = LoadingState.SUCCESS
            LOG.debug("Successfully updated loading state to SUCCESS for downloadId: $downloadId", true)
        } else {
            LOG.debug("Do not register download success - no tracking context found for downloadId: $downloadId", true)
        }
    }
}
