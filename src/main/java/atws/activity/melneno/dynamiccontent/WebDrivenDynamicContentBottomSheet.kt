/*
 * Shows a bottom sheet with a title and an HTML body, both passed in as fragment arguments by
 * show(). onViewCreated reads the title into the header, locks down the WebView (no JavaScript,
 * storage, file or content access, zoom or scrollbars) and loads the body with theme CSS and RTL
 * direction applied. The nested client makes the WebView visible and hides the progress view once
 * a page finishes loading. Link taps never navigate inside the sheet; each tapped URL is handed to
 * BaseClient.sendSso.
 */
package atws.activity.melneno.dynamiccontent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.app.BaseClient
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.WebHtmlUtil

@Suppress("DEPRECATION")
class WebDrivenDynamicContentBottomSheet : TwsBottomSheetDialogFragment() {

    /**
     * Nullable because it is only assigned in onViewCreated, so every use goes through a safe
     * call.
     */
    private var webView: WebView? = null
    private var progressView: View? = null

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.web_driven_dynamic_content_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvTitle = view.requireViewById<TextView>(R.id.tvTitle)
        tvTitle.text = arguments?.getString(TITLE)
        webView = view.requireViewById<WebView>(R.id.wvBody)
        progressView = view.requireViewById<View>(R.id.progress)
        setupWebView()
        // A missing BODY argument becomes an empty string, so loadBody always receives non-null
        // HTML.
        val body = arguments?.getString(BODY) ?: ""
        loadBody(body)
    }

    private fun loadBody(body: String) {
        // The theme CSS is derived from the bg_level_2 attribute, so the page background can
        // follow the current theme. It is injected into the head before RTL direction is applied,
        // and the result is loaded with a null base URL.
        val css = WebHtmlUtil.buildThemeCss(requireContext(), R.attr.bg_level_2)
        val html = WebHtmlUtil.injectHeadContent(body, css)
        webView?.loadDataWithBaseURL(null, WebHtmlUtil.applyRtlDirection(html), "text/html", "UTF-8", null)
    }

    override fun getSubscriptionName(): String = "WebDrivenDynamicContentBottomSheet"

    @Suppress("DEPRECATION")
    private fun setupWebView() {
        webView?.apply {
            webViewClient = BodyWebViewClient()
            // Returning true consumes every long press, so together with the next two lines no
            // selection or context menu appears and no haptic feedback is given.
            setOnLongClickListener { true }
            setLongClickable(false)
            isHapticFeedbackEnabled = false
            settings.apply {
                javaScriptEnabled = false
                domStorageEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
            }
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
        }
    }

    inner class BodyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressView?.visibility = View.GONE
            webView?.visibility = View.VISIBLE
        }

        /**
         * Returning true stops the WebView from loading the URL itself; the link is sent through
         * sendSso instead.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            BaseClient.getInstance().sendSso(url)
            return true
        }
    }

    companion object {

        private const val LOG_TAG = "WebDrivenDynamicContentBottomSheet"
        /**
         * Keys are prefixed with LOG_TAG, giving for example
         * "WebDrivenDynamicContentBottomSheet.TITLE".
         */
        private const val TITLE = "${LOG_TAG}.TITLE"
        private const val BODY = "${LOG_TAG}.BODY"

        /**
         * Either argument may be null: a null title leaves the header empty and a null body loads
         * empty HTML. The sheet is shown under the tag LOG_TAG.
         */
        @JvmStatic
        fun show(fragmentManager: FragmentManager, title: String?, htmlBody: String?) {
            WebDrivenDynamicContentBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putString(BODY, htmlBody)
                }
            }.show(fragmentManager, LOG_TAG)
        }
    }
}
