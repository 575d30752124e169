/*
 * Hands WebView downloads to the system DownloadManager. onDownloadStart stores the URL, user
 * agent, disposition and MIME type in fields. startDownload then checks for an activity and
 * storage permission and passes those fields to enqueueDownload. enqueueDownload derives a file
 * name, adds the WebView cookies, enqueues the request, registers its id with
 * ProspectusMandatoryAcceptanceManager and registers a completion receiver. Because the fields
 * persist, retryDownload can repeat the last download. Subclasses supply getLogName and may
 * replace naming, messages and the receiver.
 */
package atws.shared.web

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.widget.Toast
import app.buildinfo.AppBuildConfig
import app.logging.Logger
import app.logging.StringUtils
import app.nav.AppFacade
import atws.shared.msg.ProspectusMandatoryAcceptanceManager
import atws.shared.ui.component.GuardedWebView
import atws.shared.util.PermissionsManager
import control.Control
import resources.StringResources
import app.resources.StringIds
import utils.CommonUtils2
import utils.PrefixedLogger
import utils.StringCallback
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import java.util.Random

abstract class DownloadManagerMediator(val helper: DownloadHelper, parentLog: Logger, var callBack: StringCallback?) : DownloadListener {

    abstract fun getLogName(): String

    /**
     * getLogName is called while this base constructor initialises log, so an override must not
     * depend on subclass state. The hash code tells instances apart in the log.
     */
    val log = PrefixedLogger(parentLog, getLogName() + "@" + hashCode())

    interface DownloadHelper {
        fun hideProgress()
        fun isProgressShowing(): Boolean
        fun getActivity(): Activity?
    }

    /**
     * These fields are written by onDownloadStart and read by startDownload, so each new download
     * replaces the previous one's values.
     */
    var url: String? = null
    var userAgent: String? = null
    var contentDisposition: String? = null
    var mimeType: String? = null

    /** The address of the last download; asked again (as JSON) for the error report of a failure. */
    fun getUrl3(): String? = url

    /**
     * Name sources, in order: the filename in Content-Disposition, then the last URL path segment
     * if its extension matches the MIME subtype, then a generated name. Example: attachment;
     * filename="a%20b.pdf" is cut to "a%20b.pdf" in quotes. Its quotes are removed and it decodes
     * to a b.pdf.
     */
    protected open fun composeFileName(downloadURL: String, contentDisposition: String?,
                                  mimeType: String): String {
        var filenameWithExtension: String? = null
        if (StringUtils.isNotEmpty(contentDisposition)) {
            // The idx > 0 check means a header that begins with filename= at index 0 is ignored.
            // Any text after the filename, such as further parameters, is kept.
            filenameWithExtension = contentDisposition!!.lastIndexOf("filename=")
                .let { idx -> if (idx > 0) contentDisposition.substring(idx + 9) else null }
            filenameWithExtension = if (StringUtils.isNotEmpty(filenameWithExtension)) {
                // The greedy pattern removes everything up to the last UTF-8 that has at least one
                // character before it. URLDecoder also turns '+' into a space.
                filenameWithExtension?.replace(Regex(".+UTF-8"), "")
                    ?.replace("\"", "")
                    ?.let {
                        try {
                            return@let URLDecoder.decode(it, Charsets.UTF_8.name())
                        } catch (e: UnsupportedEncodingException) {
                            log.errWithStack(".composeFileName can't decode file name $it", e)
                            return@let it
                        }
                    }
            } else {
                filenameWithExtension
            }
            // Directory parts are dropped, so the header cannot steer the file outside Downloads.
            // A bare . or .. becomes null and falls through to the URL-based name.
            filenameWithExtension = lastPathComponent(filenameWithExtension)
        }
        if (StringUtils.isEmpty(filenameWithExtension)) {
            filenameWithExtension = lastPathComponent(getFileNameIfMatchesMime(stripBlobPrefix(downloadURL), mimeType))
            if (StringUtils.isEmpty(filenameWithExtension)) {
                filenameWithExtension = buildFileName(mimeType)
            }
        }
        // Never null here, because buildFileName always returns a String.
        return filenameWithExtension!!
    }

    /**
     * Example: a/b\c.pdf gives c.pdf. Either separator counts.
     */
    private fun lastPathComponent(name: String?): String? {
        val base = name?.substringAfterLast('/')?.substringAfterLast('\\')
        return if (base == "." || base == "..") null else base
    }

    protected open fun getFileNameIfMatchesMime(url: String?, mimeType: String): String? {
        val pathSegments = Uri.parse(url).pathSegments
        if (CommonUtils2.isCollectionEmpty(pathSegments))
            return null
        val fileNameAndExt = pathSegments[pathSegments.size - 1]

        // Only a segment with exactly one dot qualifies. With application/pdf, report.pdf matches
        // (case-insensitive, trimmed), but report.v2.pdf splits into three parts and gives null.
        val splitFileNameExt = fileNameAndExt.split(".")
        if (splitFileNameExt.size == 2) {
            val mimeTypeAndExt = mimeType.split("/")
            if (mimeTypeAndExt.size == 2) {
                val ext = splitFileNameExt[1].lowercase(Locale.getDefault()).trim { it <= ' ' }
                val extFromMime = mimeTypeAndExt[1].lowercase(Locale.getDefault()).trim { it <= ' ' }
                if (extFromMime == ext) {
                    return fileNameAndExt
                }
            }
        }
        return null
    }

    /**
     * A blob: address is reduced to the address after the prefix, so its path segments can be
     * read. Other URLs are returned unchanged.
     */
    protected fun stripBlobPrefix(url: String): String {
        for (blobPrefix in blobPrefixes) {
            if (url.startsWith(blobPrefix)) {
                return url.substring(blobPrefix.length)
            }
        }
        return url
    }

    fun startDownload() {
        val activity = helper.getActivity()
        if (activity != null) {
            // The call returns true when it had to ask for permission. Then nothing is enqueued,
            // but the stored fields remain for retryDownload.
            if (!PermissionsManager.requestStoragePermissionsIfNeeded(activity)) {
                url.let { url ->
                    if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(mimeType)) {
                        enqueueDownload(activity, url!!, mimeType!!, contentDisposition)
                    } else {
                        log.err("DownloadManagerMediator.onStartDownloadStartInt failed: url=$url, mimetype=$mimeType")
                    }
                }
            } else {
                log.err("DownloadManagerMediator.onStartDownloadStartInt: something wrong with permissions")
            }
        } else {
            log.err("DownloadManagerMediator.onStartDownloadStartInt download failed. Activity is null")
        }
    }

    /**
     * contentLength is not stored. The other four values overwrite whatever an earlier call left.
     */
    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String,
        contentLength: Long
    ) {
        log.debug(".onDownloadStart URL: $url")
        this.url = url
        this.userAgent = userAgent
        this.mimeType = mimetype
        this.contentDisposition = contentDisposition
        startDownload()
    }

    open fun enqueueDownload(activity: Activity, downloadURL: String, mimeType: String, contentDisposition: String?) {
        log.info(".enqueueDownloadRequest download URL: $downloadURL MIME type: $mimeType Content disposition: $contentDisposition", true)
        val uri = Uri.parse(downloadURL)
        val fileName = composeFileName(downloadURL, contentDisposition, mimeType)
        log.debug(".enqueueDownloadRequest composed file name: $fileName")
        try {
            val request = DownloadManager.Request(uri).apply {
                setMimeType(mimeType)
                if (GuardedWebView.isSupported()) {
                    // The WebView's cookies for this URL go with the request, so the
                    // DownloadManager fetch carries the same session as the page.
                    addRequestHeader("Cookie", CookieManager.getInstance().getCookie(downloadURL))
                } else {
                    log.warning(".enqueueDownloadRequest WebView is not available. Cookies will not be used")
                }
                getDescription().takeIf { StringUtils.isNotEmpty(it) }?.let { setDescription(it) }
                // The file goes to the public Downloads directory under the composed name. A name
                // that already exists there is handled by the system DownloadManager.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            }
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The id returned by enqueue links the prospectus bookkeeping and the completion
            // receiver to this download.
            val id = dm.enqueue(request)
            ProspectusMandatoryAcceptanceManager.registerDownloadRequest(downloadURL, id)
            AppFacade.getPlatformAccess().registerReceiver(createCompletionReceiver(id),
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), true)
            // By default this shows the download_started text right after enqueueing, not when the
            // download completes.
            getCompletedMessage().takeIf { StringUtils.isNotEmpty(it) }?.let {
                Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            getFailedMessage().takeIf { StringUtils.isNotEmpty(it) }?.let {
                Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
            }
            // A failure is reported with a null id, because no download was enqueued.
            ProspectusMandatoryAcceptanceManager.registerDownloadFailure(downloadURL, null)
            log.errWithStack(".DownloadFileListener.addDownloadRequest failed", e)
        } finally {
            // The finally block hides the progress indicator on both the success and the failure
            // path.
            if (helper.isProgressShowing())
                helper.hideProgress()
        }
    }

    protected open fun createCompletionReceiver(id: Long): BroadcastReceiver {
        // The receiver gets the callBack value current at enqueue time. Reassigning callBack later
        // does not reach downloads already enqueued.
        return OpenDownloadedContentBcastReceiver(id, callBack, log)
    }

    private fun getDescription() = StringResources.getString(StringIds.download_started)

    protected open fun getCompletedMessage() = StringResources.getString(StringIds.download_started)

    protected fun getFailedMessage() = StringResources.getString(StringIds.download_failed)

    /**
     * Example: application/pdf yields the extension pdf and a name like
     * <app>_content_<random>.pdf. A MIME type without a slash, or ending in one, gets no
     * extension.
     */
    open fun buildFileName(mimeType: String): String {
        val androidMime = mimeType.lastIndexOf('/').let { idx ->
            if (StringUtils.isNotEmpty(mimeType) && idx > -1 && idx < mimeType.length - 1) mimeType.substring(
                idx + 1
            ) else null
        }
        var appName = AppBuildConfig.productIdShort().replace(" ", "_")
        // In paper mode the white-labelled app name replaces the product id. In both cases spaces
        // become underscores.
        if (Control.isPaperMode()) {
            appName = Control.getWhitelabeledAppName().replace(" ", "_")
        }
        return appName + "_content_" + Math.abs(Random().nextLong()) + (if (StringUtils.isNotEmpty(androidMime)) ".$androidMime" else "")
    }

    fun retryDownload() {
        // This re-runs the permission check and enqueue with the fields stored by the last
        // onDownloadStart.
        startDownload()
    }

    protected companion object {
        val blobPrefixes = arrayOf("blob:")
    }
}
