/*
 * Support code for WebViews: settings, theme cookies and CSS, HTML head injection, reconnect
 * messages and recreating a WebView in place. inflateWebViewOrFallback inflates a layout only when
 * GuardedWebView reports the WebView available, and otherwise shows an unavailable layout whose
 * update and continue buttons are wired here. The continue button marks the WebView available and
 * broadcasts so listeners can retry. Theme CSS is built from theme colors and inserted into a
 * page's head by injectHeadContent.
 */
package atws.shared.util;

import resources.StringResources;

import app.logging.StringUtils;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.sso.SsoAuthenticator;

import atws.shared.app.BaseClient;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.component.NestedScrollingWebView;
import atws.shared.web.WebAppParams;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import control.Control;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

public abstract class WebHtmlUtil {
    /**
     * Cache filled by getBrowserPackages on first use; it is replaced, not cleared.
     */
    public static Set<String> s_browserPackages = new HashSet<>();

    public static void enableFileAccess(WebView webView) {
        // A null WebView is ignored.
        if (webView == null) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
    }

    public static WebAppParams getWebAppUrlData(Bundle args) {
        if (args != null) {
            // API 33 and up use the typed getParcelable; older versions use the untyped one with a
            // cast.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? args.getParcelable("atws.activity.webapp.url.data", WebAppParams.class)
                    : (WebAppParams) args.getParcelable("atws.activity.webapp.url.data");
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public static void setThemeCookies(String host, Context context) {
        // Enable cookies for script
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Each cookie is a name=value string set on the given host: the theme id for the web app
        // and the client app name.
        cookieManager.setCookie(host, String.format("%s=%s", "IB_THEME", ThemeUtils.getThemeType(context).getIdForWebApp()));
        cookieManager.setCookie(host, String.format("%s=%s", "client_app", SsoAuthenticator.getClientApp()));
        // Flush pushes the cookies to persistent storage.
        cookieManager.flush();
    }

    public static String buildStyleSheet(Map.Entry ...pairs) {
        // Each entry becomes selector{declarations}, so ("body", "color:#000;") gives
        // "<style>body{color:#000;}</style>"; keys and values must be Strings or the cast throws.
        StringBuilder builder = new StringBuilder();
        builder.append("<style>");
        for (Map.Entry p : pairs) {
            builder.append((String) p.getKey());
            builder.append('{');
            builder.append((String) p.getValue());
            builder.append('}');
        }
        builder.append("</style>");
        return builder.toString();
    }

    public static String getWindowBackgroundCss(Context context) {
        return buildThemeCss(context, android.R.attr.windowBackground);
    }

    public static String buildThemeCss(Context context, int backgroundAttr) {
        // Background, text and link colors come from the theme as hex strings; the caller chooses
        // the background attribute.
        String color = BaseUIUtil.toHexColorString(BaseUIUtil.getThemeColor(context, backgroundAttr));
        String textColor = BaseUIUtil.toHexColorString(BaseUIUtil.getThemeColor(context, ColorIds.text_color));
        String linkColor = BaseUIUtil.toHexColorString(BaseUIUtil.getThemeColor(context, android.R.attr.textColorLink));
        return buildStyleSheet(new AbstractMap.SimpleImmutableEntry<>("body", "color:" + textColor + ";background-color:" + color + ";"),
                               new AbstractMap.SimpleImmutableEntry<>("a:link","color:" + linkColor + ";"));

    }

    // json example
    //    {
    //        "action": "connection_restored",
    //        "data": {
    //                  "SESSIONID": "sessionId"
    //        }
    //    }
    public static String createReconnectMessage()  {
        // The data object appears only with a non-empty session id, so a missing session gives
        // just {"action":"connection_restored"}.
        try {
            JSONObject root = new JSONObject();
            root.putOpt("action", "connection_restored");
            String sessionId = Control.getInstance().getSessionId();
            if (StringUtils.isNotEmpty(sessionId)) {
                JSONObject data = new JSONObject();
                data.put("SESSIONID", sessionId);
                root.put("data", data);
            }
            return root.toString();
        } catch (JSONException e) { // Let's not throw JSONException
            Logger.logErrorWithCause("WebHtmlUtil.createReconnectMessage", e);
        }
        return "";
    }

    public static Pair<Boolean, View> inflateWebView(LayoutInflater inflater, int resource) {
        return inflateWebViewWithParent(inflater, resource, null, false);
    }

    public static Pair<Boolean, View> inflateWebViewWithParent(LayoutInflater inflater, int resource, ViewGroup parent, boolean attachToParent) {
        return inflateWebViewOrFallback(inflater, resource, parent, attachToParent, true, true);
    }

    public static Pair<Boolean, View> inflateWebViewOrFallback(LayoutInflater inflater, int resource, ViewGroup parent, boolean attachToParent, boolean updateEnabled, boolean continueEnabled) {
        // The Pair's first value tells whether the real layout was inflated; the second is
        // whichever view was inflated.
        boolean success = false;
        View view = null;
        GuardedWebView.State webViewState = GuardedWebView.getAvailability();
        if (webViewState == GuardedWebView.State.AVAILABLE) {
            try {
                view = inflater.inflate(resource, parent, attachToParent);
                success = true;
            } catch (Throwable e) {
                if (Logger.isDebugEnabled()) {
                    Logger.logErrorWithCause("Unable to initialize webview", e);
                } else {
                    Logger.logError("Unable to initialize webview");
                }
            }
        }
        if (!success) {
            // Also reached when the WebView was never available, not only after a failed inflate.
            view = inflater.inflate(LayoutIds.webview_unavailable, parent, attachToParent); //fallback to failed view
            // An outdated WebView gets the required version text, the update prompt and, if
            // allowed, a continue button.
            if (webViewState == GuardedWebView.State.OLD_VERSION) {
                BaseUIUtil.findViewAndAccept(view, ViewIds.webview_version_text, (Consumer<TextView>) WebHtmlUtil::setChromeVersionText);
                BaseUIUtil.findViewAndAccept(view, ViewIds.update_button, (Consumer<TextView>) WebHtmlUtil::setOldVersionText);
                if (continueEnabled) {
                    BaseUIUtil.findViewAndAccept(view, ViewIds.continue_button, (Consumer<View>) continue_button -> bindContinueButton(inflater, continue_button));
                }
            }
            // Runs for every fallback: the update button either opens the store page or is hidden.
            BaseUIUtil.findViewAndAccept(view, ViewIds.update_button, (Consumer<View>) update_button -> bindUpdateButton(updateEnabled, update_button));
        }
        return Pair.create(success, view);
    }

    // Inserts headContent into <head>, adding missing <html>, <head> and <body> wrappers
    public static String injectHeadContent(String data, String headContent) {
        // Tags are matched literally, so "<HEAD>" or "<head lang=...>" are not found. With head
        // content H, "<p>x</p>" gives "<html><head>H</head><body><p>x</p></body></html>", and
        // "<html><body>x</body></html>" gives "<html><head>H</head><body>x</body></html>".
        StringBuilder b = new StringBuilder(data.length() + headContent.length());
        String headTag = "<head>";
        int headIndex = data.indexOf(headTag);
        // With a head, the content goes right after its opening tag and nothing else changes.
        if (headIndex >= 0) {
            headIndex = headIndex+headTag.length();
            b.append(data, 0, headIndex);
            b.append(headContent);
            b.append(data, headIndex, data.length());
        }
        else {
            String htmlTag = "<html>";
            int htmlIndex = data.indexOf(htmlTag);
            int contentStart = 0;
            if (htmlIndex < 0) {
                b.append(htmlTag);
            }
            else {
                contentStart = htmlIndex+htmlTag.length();
                b.append(data, 0, contentStart);
            }
            b.append(headTag);
            b.append(headContent);
            b.append("</head>");

            String bodyTag = "<body>";
            headIndex = data.indexOf(bodyTag);
            if (headIndex < 0) {
                b.append(bodyTag);
                String closeHtmlTag = "</html>";
                int closeIndex = data.indexOf(closeHtmlTag);
                // Without a body, the content before "</html>" is wrapped in one, so
                // "<html>x</html>" gives "<html><head>H</head><body>x</body></html>".
                if (closeIndex > 0){
                    b.append(data, contentStart, closeIndex);
                    b.append("</body>");
                    b.append(data, closeIndex, data.length());
                }
                else {
                    b.append(data, contentStart, data.length());
                    b.append("</body>");
                }
            }
            else {
                b.append(data, contentStart, data.length());
            }
            // Closes the html tag only when it was added here.
            if (htmlIndex < 0) {
                b.append("</html>");
            }
        }
        return b.toString();
    }

    public static String injectThemeCss(Context context, String data) {
        // Inserts the window-background CSS into the page's head.
        return injectHeadContent(data, getWindowBackgroundCss(context));
    }

    public static String applyRtlDirection(String value) {
        if (BaseUIUtil.isRtlLayout()) {
            String htmlTag = "<html>";
            int htmlIndex = value.indexOf(htmlTag);
            if (htmlIndex >= 0) {
                // Only the first exact "<html>" tag gains dir="rtl"; pages without it are
                // unchanged.
                value = value.substring(0, htmlIndex) + "<html dir=\"rtl\">" + value.substring(htmlIndex + htmlTag.length());
            }
        }
        return value;
    }

    public static Set<String> getBrowserPackages(Context context) {
        // The query runs only while the cache is empty, so a device with no browser activities
        // queries again on each call.
        if (s_browserPackages.isEmpty()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Set<String> packages = new HashSet<>();
            for (ResolveInfo ri : resolveInfos) {
                packages.add(ri.activityInfo.packageName);
            }
            s_browserPackages = packages;
        }
        // Callers get a read-only view of the cached set.
        return Collections.unmodifiableSet(s_browserPackages);
    }

    public static void setChromeVersionText(TextView xTextView) {
        xTextView.setText(StringResources.formatString(StringIds.webview_version_required, "83.0.0"));
    }

    public static void setOldVersionText(TextView xTextView) {
        xTextView.setText(StringIds.webview_update_required);
    }

    public static void continueWithCurrentWebView(LayoutInflater layoutInflater, View view){
        // Availability is set before the broadcast, so receivers that call
        // inflateWebViewOrFallback now get the real layout.
        GuardedWebView.setAvailability(GuardedWebView.State.AVAILABLE);
        Intent intent = new Intent("atws.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION");
        LocalBroadcastManager.getInstance(layoutInflater.getContext()).sendBroadcast(intent);
    }

    public static void bindContinueButton(LayoutInflater layoutInflater, View update_button) {
        update_button.setOnClickListener(button -> continueWithCurrentWebView(layoutInflater, button));
        // Binding also makes the button visible.
        BaseUIUtil.setVisibleOrGone(update_button, true);
    }

    public static void openWebViewUpdate(View update_button) {
        String url = BaseUIUtil.getStoreUrl("com.google.android.webview");
        // Opens the store page of the system WebView package in a browser.
        BaseClient.getInstance().launchBrowserUrl(url, false);
    }

    public static void bindUpdateButton(boolean updateEnabled, View updateButton) {
        if (updateEnabled) {
            updateButton.setOnClickListener(WebHtmlUtil::openWebViewUpdate);
        } else {
            // Without update the button is hidden, since updateEnabled is false here.
            BaseUIUtil.setVisibleOrGone(updateButton, updateEnabled);
        }
    }

    public static void loadBase64Html(WebView webView, String html) {
        // Base64 keeps characters such as # and % in the HTML from being read as URL syntax by
        // loadData; the bytes use the platform default charset.
        webView.loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64");
    }

    public static WebView recreateWebView(View parent) {
        // Returns null when the WebView is unavailable, or when no view with the webview id or no
        // parent is found.
        if (GuardedWebView.isAvailable()) {
            WebView oldWebView = parent != null ? (WebView) parent.findViewById(ViewIds.webview) : null;
            ViewGroup viewParent = oldWebView != null ? (ViewGroup) oldWebView.getParent() : null;
            if (viewParent == null) {
                return null;
            }
            // The old view leaves before the new one with the same id arrives, so the parent never
            // holds two.
            viewParent.removeView(oldWebView);
            WebView newWebView;
            // The replacement keeps the old view's nested-scrolling type, layout params and
            // visibility.
            if (oldWebView instanceof NestedScrollingWebView) {
                newWebView = new NestedScrollingWebView(parent.getContext());
            } else {
                newWebView = new GuardedWebView(parent.getContext());
            }
            newWebView.setId(ViewIds.webview);
            viewParent.addView(newWebView, oldWebView.getLayoutParams());
            newWebView.setVisibility(oldWebView.getVisibility());
            try {
                // Destroyed only after the swap; a failure is logged and the new view is still
                // returned.
                oldWebView.destroy();
            } catch (Throwable e) {
                Logger.logErrorWithCause("Failed to destroy", e);
            }
            return newWebView;
        }
        return null;
    }
}
