/*
 * Moves a web video into and out of full screen. When the WebView offers a FrameLayout custom
 * view, a posted task hides the normal view, adds the custom view to the full-screen container and
 * reports the change to the subclass. Hiding reverses those steps after telling the WebView
 * callback, and a back press starts the hide while full screen is shown. The m_ fields carry the
 * state that the show, hide and back handling share, and both switches run as messages on the
 * calling thread's looper.
 */
package atws.activity.video;

import app.logging.Logger;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import atws.shared.web.InjectingChromeClient;
import atws.shared.web.InjectionHost;

import utils.CommonUtils2;

public abstract class VideoWebChromeClient extends InjectingChromeClient {
    public VideoWebChromeClient(View nonFullScreenView, ViewGroup fullScreenView, InjectionHost host, Logger logger) {
        super(host, logger);
        CommonUtils2.logInfo("VideoWebChromeClient<> nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView);
        m_nonFullScreenView = nonFullScreenView;
        m_fullScreenView = fullScreenView;
    }

    /**
     * Container that receives the custom view; it is visible only while full screen is shown.
     */
    public final ViewGroup m_fullScreenView;
    public boolean m_isVideoFullScreen;
    public WebChromeClient.CustomViewCallback m_customViewCallback;
    public final View m_nonFullScreenView;
    public FrameLayout m_fullScreenLayout;

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        try {
            CommonUtils2.logInfo("onShowCustomView: " + view);
            // Only FrameLayout custom views are handled; any other view is ignored, and its
            // callback is neither stored nor called.
            if (view instanceof FrameLayout) {
                // The switch runs in a later message on the calling thread's looper, not inside
                // the WebView call itself.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final FrameLayout fullScreenLayout = (FrameLayout) view;
                            CommonUtils2.logInfo(" focusedChild: " + fullScreenLayout.getFocusedChild() + "; m_nonFullScreenView: " + m_nonFullScreenView + "; m_fullScreenView: " + m_fullScreenView);
                            m_customViewCallback = callback;
                            m_fullScreenLayout = fullScreenLayout;
                            m_nonFullScreenView.setVisibility(View.GONE);
                            // The custom view fills the container in both directions.
                            m_fullScreenView.addView(m_fullScreenLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            m_fullScreenView.setVisibility(View.VISIBLE);
                            m_isVideoFullScreen = true;
                            onFullScreenChanged(true);
                        } catch (Exception e) {
                            CommonUtils2.logErrorWithCause("onShowCustomView.post error: " + e, e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("onShowCustomView error: " + e, e);
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // requestedOrientation is dropped. This delegates to the two-argument override above.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        CommonUtils2.logInfo("onHideCustomView() m_isVideoFullScreen=" + m_isVideoFullScreen);
        // A hide that comes before the posted show has run does nothing, because the flag is set
        // only inside that posted task.
        if (m_isVideoFullScreen) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The WebView callback is called only while the container is attached and a
                    // callback is stored. A throwing callback is logged, and the views are still
                    // restored.
                    if (m_fullScreenView.isAttachedToWindow() && m_customViewCallback != null) {
                        try {
                            m_customViewCallback.onCustomViewHidden();
                        } catch (Exception e) {
                            CommonUtils2.logErrorWithCause("Error calling callback.onCustomViewHidden(): " + e, e);
                        }
                    }
                    m_nonFullScreenView.setVisibility(View.VISIBLE);
                    m_fullScreenView.removeView(m_fullScreenLayout);
                    m_fullScreenView.setVisibility(View.GONE);
                    m_isVideoFullScreen = false;
                    // Clearing the callback keeps a later hide from calling it a second time.
                    m_customViewCallback = null;
                    onFullScreenChanged(false);
                }
            });
        }
    }

    public boolean handleBackPress() {
        CommonUtils2.logDebug("VideoWebChromeClient.onBackPressed() m_isVideoFullScreen=" + m_isVideoFullScreen);
        if (m_isVideoFullScreen) {
            // The hide is posted, so full screen is still showing when true is returned; true
            // marks the press as consumed.
            onHideCustomView();
            return true;
        }
        return false;
    }

    /**
     * Called on the looper thread after each switch: true on entering and false on leaving full
     * screen.
     */
    public abstract void onFullScreenChanged(boolean isFullScreen);
    
}
