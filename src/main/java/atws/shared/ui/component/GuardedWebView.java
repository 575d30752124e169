/*
 * WebView that blocks link navigation, shields the host from exceptions in key and touch dispatch,
 * and resolves the parent's scroll conflicts. The static availability state is computed once by
 * checkWebViewAvailability from the installed WebView package version, and isAvailable and
 * isSupported read it. An atomic counter tracks live instances between construction and
 * finalization. Debug builds log cookie names for each loaded URL.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.logging.StringUtils;

import atws.activity.base.KeyActionHandler;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.concurrent.atomic.AtomicInteger;

import utils.CommonUtils2;

public class GuardedWebView extends WebView {

    public float touchDownX, touchDownY;
    public enum State {
        AVAILABLE,
        UNAVAILABLE,
        OLD_VERSION
    }

    /**
     * Null until checkWebViewAvailability or setAvailability assigns it. While null, both
     * isAvailable and isSupported return false.
     */
    public static State availability = null;

    public GuardedWebView(Context context) {
        super(context);
        initialize();
    }

    public GuardedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        setWebViewClient(new NoNavigationWebViewClient());
        updateInstanceCount(true);
    }

    public static boolean isAvailable() { return availability == State.AVAILABLE; }

    public static boolean isSupported() { return isAvailable() || availability == State.OLD_VERSION; }

    /**
     * Enables file-scheme cookies on every call, but resolves availability only while it is still
     * null. A missing version gives UNAVAILABLE, a negative comparison gives OLD_VERSION, and
     * anything else gives AVAILABLE.
     */
    public static void checkWebViewAvailability() {
        try {
            // Touching CookieManager fails when WebView cannot load. The Throwable branch then
            // marks it UNAVAILABLE.
            CookieManager.setAcceptFileSchemeCookies(true);
            if (availability == null) {
                String webViewVersion = getWebViewVersion();
                if (webViewVersion == null) {
                    availability = State.UNAVAILABLE;
                } else {
                    String minimalRequiredVersion = "83.0.0";
                    // The supplied pattern governs how both version strings are split for
                    // comparison.
                    int result = StringUtils.compareVersions(minimalRequiredVersion, webViewVersion, "^(\\s*(\\d+\\s*\\.)?)*\\s*(\\d+)?\\s*(\\d+)?\\s*(\\d+)?\\s*");
                    if (result < 0) {
                        availability = State.OLD_VERSION;
                    } else {
                        availability = State.AVAILABLE;
                    }
                }
            }
        }
        catch (IllegalArgumentException ex) {
            // A version that cannot be compared does not block use; WebView is treated as
            // available.
            CommonUtils2.logWarning("WebView versions can't be compared. Minimal version is: 83.0.0. Compare issue: " + ex.getMessage());
            availability = State.AVAILABLE;
        }
        catch (Throwable t) {
            // Any other failure, including errors, marks WebView unusable.
            availability = State.UNAVAILABLE;
            CommonUtils2.logError("WebView is not available, CookieManager couldn't be set to accept FileSchemeCookies. Web Apps will fail to load.");
        }
    }

    public static State getAvailability() {
        return availability;
    }

    public static void setAvailability(State state) {
        availability = state;
    }

    /**
     * Shared by all instances; incremented in initialize and decremented in finalize.
     */
    public static AtomicInteger instanceCount = new AtomicInteger(0);

    private void updateInstanceCount(boolean increment) {
        int count = increment ? instanceCount.incrementAndGet() : instanceCount.decrementAndGet();

        // Only logs; growth past five live instances is reported on each new construction.
        if (increment && count > 5) {
            CommonUtils2.logDebug("GuardedWebView has " + count + " instances");
        }
    }

    public static String getWebViewVersion() {
        try {
            PackageInfo packageInfo = getCurrentWebViewPackage();
            // Null when no WebView package is installed or any error is thrown.
            // checkWebViewAvailability then treats that as UNAVAILABLE.
            return packageInfo == null ? null : StringUtils.extractVersion(packageInfo.versionName);
        } catch(Throwable ex) {
            CommonUtils2.logErrorWithCause(".webViewVersion WebView is not available", ex);
            return null;
        }
    }

    /**
     * Returning true from shouldOverrideUrlLoading keeps the view from following links or
     * redirects itself. URLs still load only through explicit loadUrl calls.
     */
    public static class NoNavigationWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return true;
        }
    }

    public void loadUrlWithLog(final String url, final String reason) {
        logCookies(url, reason);
        super.loadUrl(url);
    }

    @Override
    public void destroy() {
        try {
            // Clients and listeners are cleared before destroying, so no callbacks reach them
            // during teardown. A failure is logged instead of thrown.
            setWebChromeClient(null);
            setWebViewClient(null);
            setDownloadListener(null);
            removeAllViews();
            super.destroy();
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("Failed to destroy GuardedWebView: " + e, e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        try {
            result = super.dispatchKeyEvent(event);

            // On phones only, each released key's Unicode character goes to KeyActionHandler along
            // with the hosting activity. The view itself still handles the key first.
            if (event.getAction() == KeyEvent.ACTION_UP && !BaseUIUtil.tabletMode) {
                Activity activity = BaseUIUtil.findActivity(getContext());
                if (activity != null) {
                    int unicodeChar = event.getUnicodeChar();
                    KeyActionHandler.getInstance().handleKey((char) unicodeChar, activity);
                }
            }
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("Failed dispatchKeyEvent: " + e, e);
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // If dispatch throws, the exception is logged and the event reported as unhandled.
        boolean result = false;
        try {
            result = super.dispatchTouchEvent(motionEvent);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("Failed dispatchTouchEvent: " + e, e);
        }
        return result;
    }

    public void logCookies(final String url, final String reason) {
        if (Control.instance().config().isDebugLoggingEnabled() && StringUtils.isNotEmpty(url)) {
            // Runs only with debug logging and a non-empty URL. Cookie values are replaced by
            // stars, so "a=1; b=2" logs as "a=***; b=***".
            String cookies = CookieManager.getInstance().getCookie(url);
            // only cookie names are logged, values are masked
            CommonUtils2.logWithFlag("Cookies of URL(" + reason + "): " + (StringUtils.isEmpty(cookies) ? "no cookies have been set." : cookies.replaceAll("=[^;]*", "=***")), true);
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Pairs with the increment made in initialize.
        updateInstanceCount(false);
        super.finalize();
    }

    @Override
    public void loadUrl(String url) {
        // The URL itself serves as the log reason.
        logCookies(url, url);
        super.loadUrl(url);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps the parent from intercepting a gesture while it moves more horizontally than
        // vertically. Interception is allowed again on release or cancel.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive for a mostly horizontal drag. Example: down at (10,10), move to (40,20)
                // gives 30-10=20, so the parent is blocked. A move to (15,50) gives 5-40, so the
                // parent may take over.
                float moveVector = Math.abs(event.getX() - touchDownX) - Math.abs(event.getY() - touchDownY);
                getParent().requestDisallowInterceptTouchEvent(moveVector > 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
