/*
 * Hosts a web app in a WebView and bridges the page's browser features to Android: window.open,
 * new windows, file choosing, camera access and back navigation. Camera access runs as one chain.
 * onPermissionRequest forwards video-capture requests to requestCameraPermission, which stores the
 * request in pendingPermissionRequest. It then goes through the system permission prompt and a
 * per-domain allow dialog, and ends in grantPermission or denyPermissionRequest, which both clear
 * it. New windows are caught with a short-lived WebView that takes the first URL and hands it to
 * the fragment. The window.open script routes page window.open calls to the app.
 */
package atws.activity.melneno.restapiwebapp.am

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import atws.activity.base.BaseActivity
import atws.activity.base.StateFlags
import atws.activity.melneno.WebDrivenActivity
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.app.BaseClient
import atws.shared.persistent.ConfigStorage
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import atws.shared.util.PermissionsManager
import atws.shared.util.ThemeUtils
import atws.shared.web.InjectingChromeClient
import atws.shared.web.InjectionHost
import atws.shared.web.WebAppParams
import atws.util.UiUtil

import java.util.concurrent.atomic.AtomicBoolean

import localization.LocalizedStrings

import app.logging.Logger

import org.json.JSONException

import sso.SsoLauncher

import ssoserver.BrowserType

import utils.PrivacyModeSnackbar

import melneno.WebAppType

/**
 * Keeps state across callbacks that arrive at different times. fileChooserCallback waits for an
 * activity result, and pendingPermissionRequest waits for the system prompt or the domain dialog.
 */
open class Gen2WebViewFragment :
    RestWebAppFragment<Gen2WebViewSubscription>(), ConfigMenuSupport {

    /**
     * Set by onShowFileChooser and used once in onActivityResultGuarded, which then sets it back
     * to null.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Holds the single WebView camera request being worked on. A newer request replaces it, and
     * grantPermission or denyPermissionRequest clear it.
     */
    private var pendingPermissionRequest: PermissionRequest? = null

    override fun getMenuItems(): MutableList<Any?> {
        val menuItems = super<ConfigMenuSupport>.getMenuItems()

        // The "open in browser" action is added only when the subscription's init data exists and
        // has isAllowNavigateInExtBrowser set; otherwise the menu from ConfigMenuSupport is
        // returned unchanged.
        getCurrentPageInfo()?.takeIf { it.isAllowNavigateInExtBrowser }?.let {
            menuItems += PageConfigContext(
                LocalizedStrings.getString(R.string.OPEN_IN_BROWSER),
                PageConfigContext.PageConfigType.ACTION,
                {
                    openInBrowser(this@Gen2WebViewFragment, it)
                },
                null,
                "OpenInBrowser"
            )
        }

        return menuItems
    }

    fun getCurrentPageInfo(): WebAppParams? {
        return subscription?.initData
    }

    override fun getWebAppType(): WebAppType = WebAppType.RestApi_JSI

    open fun isWebViewOnly(): Boolean {
        return isWebViewOnlyByDefault()
    }

    /** By default the screen shows the web view only. */
    fun isWebViewOnlyByDefault(): Boolean = true

    override fun getLayoutId() = R.layout.web_driven_layout_horizontal_progress

    fun isSwipeRefreshEnabled(): Boolean {
        return true
    }

    fun isSubscriptionReady(): Boolean {
        // Throws if called before a subscription is attached, because of the non-null assertion.
        return subscription!!.isWebAppReady()
    }

    // Steps back over history entries that repeat the current page's original URL.
    override fun handleBackNavigation(webView: WebView): Boolean {
        // With no history to go back to, false leaves back handling to the caller.
        if (!webView.canGoBack()) {
            return false
        }

        val history: WebBackForwardList = webView.copyBackForwardList()
        var steps = 1
        // Counts the current entry plus every directly preceding entry with the same originalUrl.
        // For example, with history A, B, B, B and current index 3, steps becomes 3 and the loop
        // stops at A.
        var index = history.currentIndex - 1
        while (index > -1) {
            val originalUrl = history.getItemAtIndex(index).originalUrl
            if (originalUrl != history.currentItem?.originalUrl) {
                break
            }
            steps++
            index--
        }

        // Goes back only when an older, different page exists. In the A, B, B, B case, 3 >= 3 so
        // goBack runs three times and lands on A. With B, B and current index 1, steps is 2 and 1
        // >= 2 fails, so false is returned and no step is taken.
        if (history.currentIndex >= steps) {
            repeat(steps) {
                webView.goBack()
            }
            return true
        }
        return false
    }

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Keeps the fragment instance across configuration changes, so the pending permission
        // request and file chooser callback are not lost on rotation.
        retainInstance = true
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Shows the privacy-mode snackbar inside the web app container once the view exists.
        val message = PrivacyModeSnackbar.createMessage(LocalizedStrings.getString(R.string.CLIENT_PORTAL))
        message.showInFragment(
            this,
            view.findViewById(R.id.web_app_container)
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        getLog()
            .logFlagged(
                "WebView permissions: System permission request result received. Permissions: " +
                        "${permissions.contentToString()}, results: ${grantResults.contentToString()}",
                true
            )

        // Only results for PermissionsManager.requestCodeInitial belong to the camera flow started
        // in requestCameraPermission; other codes go to the base class.
        if (requestCode == PermissionsManager.requestCodeInitial) {
            handleCameraPermissionResult(permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun handleCameraPermissionResult(permissions: Array<out String>, grantResults: IntArray) {
        // A system result can arrive after the WebView request was already granted, denied or
        // cancelled; in that case it is only logged.
        val permissionRequest = pendingPermissionRequest ?: run {
            getLog()
                .logWarning("WebView permissions: No WebView permission request in the scope!")
            return
        }

        getLog()
            .logFlagged(
                "WebView permissions: WebView permission request in the scope: ${permissionRequest.resources?.contentToString()}, domain: ${permissionRequest.origin}",
                true
            )

        // Only video-capture requests are expected here, because onPermissionRequest denies all
        // others before they reach pendingPermissionRequest.
        if (!permissionRequest.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            getLog()
                .logWarning("WebView permissions: WebView permission request is not android.webkit.resource.VIDEO_CAPTURE!")
            return
        }

        // Looks for the CAMERA entry in the result and acts on the first match only. A grant moves
        // on to the per-domain check; a denial clears stored domain permissions and rejects the
        // page's request.
        permissions.indices.forEach { index ->
            if (Manifest.permission.CAMERA == permissions[index]) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    ensureCameraPermission()
                } else {
                    getLog()
                        .logInfo("WebView permissions: Camera system permission denied. Reject WebView video capture request from domain: ${permissionRequest.origin}. Reset all domain permissions.")
                    ConfigStorage.instance.resetDomainPermissions()
                    denyPermissionRequest(permissionRequest)
                }
                return
            }
        }

        // Reached when the result holds no CAMERA entry, for example an empty result from an
        // interrupted prompt. The page request is denied so it does not stay open.
        getLog()
            .logWarning("WebView permissions: android.permission.CAMERA permission result was not found.")
        denyPermissionRequest(permissionRequest)
    }

    /**
     * Second stage of the camera flow, called once the app holds the system camera permission. It
     * expects requestCameraPermission to have stored the request.
     */
    private fun ensureCameraPermission() {
        if (pendingPermissionRequest == null) {
            getLog()
                .logWarning("WebView permissions: Cannot process domain camera permission. Request is not in scope.")
        }
        val permissionRequest = pendingPermissionRequest!!

        // Domains allowed before through the dialog are granted at once; others get dialog 184,
        // built in createDialog from the same pending request.
        if (hasCameraPermissionForDomain(permissionRequest)) {
            getLog()
                .logDebug("WebView permissions: Domain ${permissionRequest.origin} already has permission to use camera. Accept WebView video capture request.")
            grantPermission(permissionRequest, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        } else {
            // Dialog asking the user to allow camera access for the domain
            activity?.showDialog(184)
        }
    }

    /**
     * Entry point for a page's video-capture request. The request is stored first, because both
     * the system prompt and the dialog finish asynchronously and read it back from
     * pendingPermissionRequest.
     */
    private fun requestCameraPermission(permissionRequest: PermissionRequest) {
        pendingPermissionRequest = permissionRequest

        // Evaluates to false when the fragment has no activity, so that case also takes the
        // system-prompt branch.
        val hasCameraPermission =
            activity?.let {
                ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            } == true

        if (hasCameraPermission) {
            getLog()
                .logFlagged(
                    "WebView permissions: App already has camera system permission. Checking permission for domain ${permissionRequest.origin}",
                    true
                )
            ensureCameraPermission()
        } else {
            // Without the system permission, stored per-domain approvals are cleared before
            // asking, so each domain must be approved again after the prompt.
            ConfigStorage.instance.resetDomainPermissions()
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                PermissionsManager.requestCodeInitial
            )
        }
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResultGuarded(requestCode, resultCode, data)

        // Completes the chooser opened by Gen2WebChromeClient.openFileChooser. parseResult turns
        // the result code and intent into the URI array the page receives. The callback is dropped
        // afterwards so it is delivered only once.
        if (requestCode == ActivityRequestCodes.FILE_CHOOSER) {
            fileChooserCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    resultCode,
                    data
                )
            )
            fileChooserCallback = null
        }
    }

    fun getBarColor(): Int {
        // SSO pages use colorSurface in any theme; otherwise dark themes use colorSurfaceInverse
        // and light themes colorSurface.
        if (subscription.ssoParams != null) {
            return BaseUIUtil.getThemeColor(requireContext(), R.attr.colorSurface)
        }

        if (ThemeUtils.isDarkTheme(requireContext())) {
            return BaseUIUtil.getThemeColor(requireContext(), R.attr.colorSurfaceInverse)
        }

        return BaseUIUtil.getThemeColor(requireContext(), R.attr.colorSurface)
    }

    override fun getBackAction(): StateFlags {
        return StateFlags.HISTORY_BACK
    }

    override fun getFragmentName(): String {
        return "Gen2WebViewFragment"
    }

    override fun createDialog(id: Int, args: Bundle?, context: Activity): Dialog? {
        // Builds the per-domain camera dialog requested by ensureCameraPermission. If no request
        // is pending, for example after it was already answered, null is returned and no dialog is
        // shown.
        if (id == 184) {
            val dialogPermissionRequest = pendingPermissionRequest ?: run {
                getLog()
                    .logInfo("WebView permissions: Cannot create SharedDialogId.ALLOW_CAMERA_ACCESS_FOR_DOMAIN_DIALOG because PermissionRequest is not in the scope.")
                return null
            }

            // Allow stores the domain and grants video capture. Reject and cancel both deny the
            // pending request, so the page always gets an answer.
            return BaseUIUtil.createAlertDialogBuilder(context)
                .setMessage(LocalizedStrings.getFormattedString(R.string.DOMAIN_CAMERA_ACCESS_REQUEST_MESSAGE, dialogPermissionRequest.origin.toString()))
                .setPositiveButton(R.string.DOMAIN_CAMERA_ACCESS_REQUEST_ALLOW) { dialog: DialogInterface, which: Int ->
                    onCameraPermissionAllowed(
                        this,
                        dialog,
                        which
                    )
                }
                .setNegativeButton(R.string.DOMAIN_CAMERA_ACCESS_REQUEST_REJECT) { dialog: DialogInterface, which: Int ->
                    onCameraPermissionRejected(
                        this,
                        dialog,
                        which
                    )
                }
                .setOnCancelListener { dialogInterface: DialogInterface -> onCameraPermissionDialogCancelled(this, dialogInterface) }
                .create()
        }
        return super.createDialog(id, args, context)
    }

    override fun createWebAppProcessor(): Gen2BaseWebAppProcessor {
        // The same map, with supportsOpenerMessageRelay set to true, is passed as both the flags
        // and the extra flags.
        val flags = mapOf(Pair(openerMessageRelayKey, true))
        return Gen2WebappProcessor(flags, flags)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams?): Gen2WebViewSubscription {
        return Gen2WebViewSubscription(key, initData)
    }

    protected open inner class Gen2WebappProcessor(
        flags: Map<String, Any>?,
        extraFlags: Map<String, Any>?
    ) : Gen2BaseWebAppProcessor(this@Gen2WebViewFragment, flags, extraFlags) {

        constructor() : this(null, null)

        override fun getProcessorName(): String {
            return "Gen2WebappProcessor"
        }

        override fun getScripts(): MutableList<Any?> {
            return super.getScripts().also {
                it.add("window.open = function(url) {var absoluteURL = new URL(url, window.location.origin).href;\$app.handleURLOpen(absoluteURL);}")
            }
        }

        override fun configureWebSettings(webView: WebView) {
            super.configureWebSettings(webView)
            // Pages are always loaded from the network, never from the WebView cache.
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        override fun createWebChromeClient(): WebChromeClient {
            // The new client is also stored in chromeClient before it is returned.
            return Gen2WebChromeClient(this, getLogger()).apply {
                chromeClient = this
            }
        }

        override fun createWebViewClient(): WebViewClient {
            return object : WebAppViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    // For SSO pages, each finished URL is passed to BaseClient.setClientId.
                    if (getCurrentPageInfo()?.ssoAction != null) {
                        BaseClient.getInstance().setClientId(url)
                    }
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    if (ConfigStorage.instance.isIgnoreSslErrors()) {
                        handler?.proceed()
                    } else {
                        super.onReceivedSslError(view, handler, error)
                    }
                }
            }
        }
    }

    private inner class Gen2WebChromeClient(
        processor: InjectionHost,
        logger: Logger
    ) : InjectingChromeClient(
        processor,
        logger
    ) {
        var processor: InjectionHost
        /**
         * Ensures only one temporary capture WebView exists at a time. onCreateWindow sets it, and
         * it is cleared 350 ms after the capture WebView sees its first URL.
         */
        val windowOpenInProgress = AtomicBoolean()

        init {
            this.processor = processor
        }

        override fun getTag(): String {
            return "Gen2WebChromeClient"
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            // Always returns true, which tells the WebView the chooser is handled and the callback
            // will be answered from onActivityResultGuarded.
            setFileChooserCallback(this@Gen2WebViewFragment, filePathCallback)
            openFileChooser()
            return true
        }

        fun openFileChooser() {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Offers any openable content type; the page's fileChooserParams are not used.
            intent.type = "*/*"
            activity?.startActivityForResult(
                Intent.createChooser(intent, null),
                ActivityRequestCodes.FILE_CHOOSER
            )
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            progressBar?.let {
                // The bar is hidden once progress reaches 100 and shown for any lower value.
                UiUtil.setVisibleOrGone(it, newProgress < 100)
                it.progress = newProgress
            }
        }

        /**
         * A page calling window.close finishes the host activity, but only when it is a
         * WebDrivenActivity.
         */
        override fun onCloseWindow(view: WebView) {
            (this@Gen2WebViewFragment.baseActivity as? WebDrivenActivity)?.finishWebActivity()
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            val parentActivity = activity

            // A window is opened only for a user gesture, with an attached activity and a result
            // message, and only when no capture is already in progress. getAndSet sets the flag in
            // the same step it is checked. Returning false tells the WebView no window was
            // created.
            return if (isUserGesture && parentActivity != null && resultMsg != null && !windowOpenInProgress.getAndSet(
                    true
                )
            ) {
                // Creating a temporary `WebView` to capture URL request. There is no standardized way to intercept child `WebView` creation.
                WebView(requireContext()).apply {
                    // The capture view never shows anything; its client only takes the first
                    // navigation URL.
                    webViewClient = FailoverWebViewClient(this@Gen2WebViewFragment, this@Gen2WebChromeClient)
                }.let { newTabWebView ->
                    (resultMsg.obj as WebView.WebViewTransport).webView = newTabWebView
                    // Sending the message attaches the temporary view as the new window, which
                    // makes the WebView load the requested URL into it.
                    resultMsg.sendToTarget()
                }
                true
            } else {
                false
            }
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            logger
                .logFlagged("WebView permissions: web-view requests user permissions: ${request?.takeIf { it.resources != null }?.resources?.contentToString()}", true)

            // Only video-capture requests go on to the camera flow; any other resource request is
            // denied at once, and a null request is ignored.
            request?.let { request ->
                if (request.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true) {
                    forwardPermissionRequest(this@Gen2WebViewFragment, request)
                } else {
                    logger
                        .logInfo("WebView permissions: Not a video capture request. Rejection permission request: ${request.resources?.contentToString()}")
                    denyPermissionRequestFor(this@Gen2WebViewFragment, request)
                }
            }
        }

        /**
         * A cancelled request is denied and the pending slot cleared, so a later dialog or system
         * result finds nothing in scope.
         */
        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            denyPermissionRequestFor(this@Gen2WebViewFragment, request)
        }

        private inner class FailoverWebViewClient(
            private val fragment: Gen2WebViewFragment,
            private val chromeClient: Gen2WebChromeClient
        ) : WebViewClient() {
            /**
             * Returning true stops the capture view from loading the URL. The URL goes to the
             * fragment once it is ready. After 350 ms the window-open flag is cleared and the
             * temporary view destroyed, so later user-gesture windows can be opened again.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                fragment.runWhenReady {
                    openUrlInFragment(request, chromeClient, fragment)
                }
                Handler(Looper.getMainLooper()).postDelayed({
                    resetWindowOpenFlag(chromeClient)
                    view?.destroy()
                }, 350)
                return true
            }
        }

        private fun resetWindowOpenFlag(chromeClient: Gen2WebChromeClient) {
            chromeClient.windowOpenInProgress.set(false)
        }

        private fun openUrlInFragment(
            request: WebResourceRequest,
            chromeClient: Gen2WebChromeClient,
            fragment: Gen2WebViewFragment
        ) {
            // The captured URL is logged and passed to isUrlSupported on the fragment.
            val url = request.url.toString()
            fragment.getLog().logInfo(".onCreateWindow failover used to get the URL: $url")
            fragment.isUrlSupported(url)
        }
    }

    private fun onCameraPermissionAllowed(fragment: Gen2WebViewFragment, dialog: DialogInterface, which: Int) {
        fragment.pendingPermissionRequest?.let { permissionRequest ->
            getLog()
                .logFlagged("WebView permissions: user allowed camera access for domain ${permissionRequest.origin}. Accept WebView video capture request.", true)
            // Stores the origin as allowed, so later requests from it are granted in
            // ensureCameraPermission without the dialog.
            ConfigStorage.instance.allowCameraForDomain(permissionRequest.origin.toString())
            fragment.grantPermission(permissionRequest, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        }
    }

    private fun onCameraPermissionRejected(fragment: Gen2WebViewFragment, dialog: DialogInterface, which: Int) {
        logger.logFlagged("WebView permissions: user rejected camera access for domain ${fragment.pendingPermissionRequest?.origin}", true)
        fragment.denyPermissionRequest(fragment.pendingPermissionRequest)
    }

    private fun onCameraPermissionDialogCancelled(fragment: Gen2WebViewFragment, dialogInterface: DialogInterface) {
        logger.logFlagged("WebView permissions: dialog cancelled. Rejecting camera access for domain ${fragment.pendingPermissionRequest?.origin}", true)
        fragment.denyPermissionRequest(fragment.pendingPermissionRequest)
    }

    private fun hasCameraPermissionForDomain(permissionRequest: PermissionRequest): Boolean {
        return ConfigStorage.instance.isCameraDomainAllowed(permissionRequest.origin.toString())
    }
    /**
     * Clears the slot before granting, so a late system result or dialog callback sees no pending
     * request.
     */
    private fun grantPermission(request: PermissionRequest, permission: String) {
        pendingPermissionRequest = null
        request.grant(arrayOf(permission))
    }

    private fun denyPermissionRequestFor(fragment: Gen2WebViewFragment, request: PermissionRequest?) {
        fragment.denyPermissionRequest(request)
    }

    private fun forwardPermissionRequest(fragment: Gen2WebViewFragment, request: PermissionRequest) {
        fragment.requestCameraPermission(request)
    }

    /**
     * Clears the slot even when the request is null, as the dialog handlers may pass an
     * already-cleared value.
     */
    private fun denyPermissionRequest(request: PermissionRequest?) {
        pendingPermissionRequest = null
        request?.deny()
    }

    private fun setFileChooserCallback(fragment: Gen2WebViewFragment, filePathCallback: ValueCallback<Array<Uri>>?) {
        fragment.fileChooserCallback = filePathCallback
    }

    private fun openInBrowser(fragment: Gen2WebViewFragment, webAppParams: WebAppParams) {
        val ssoAction = fragment.subscription?.initData?.ssoAction
        // SSO pages cannot be reopened from a plain URL. The SSO action is relaunched with an
        // external browser type on a copy, and the host activity finishes. Other pages open their
        // base URL in the browser.
        if (ssoAction != null) {
            fragment.hostActivity?.let { activity ->
                SsoLauncher.openSsoByType(activity, ssoAction.copy().setBrowserType(BrowserType.EXTERNAL))
                activity.apply {
                    handleVideoTaskExit()
                    finish()
                }
            }
        } else {
            BaseClient.getInstance().launchBrowserUrl(webAppParams.baseUrl, false)
        }
    }

    /**
     * Flag name sent to the web app processor in createWebAppProcessor.
     */
    private val openerMessageRelayKey = "supportsOpenerMessageRelay"
}
