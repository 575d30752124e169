/*
 * Shows a video web app in a WebView and manages its fullscreen layout, screen orientation and
 * picture-in-picture controls. The subscription takes its URL from fragment arguments, and
 * addUrlParams can add the active feed. The chrome client made in createWebChromeClient swaps
 * layouts and window flags on fullscreen changes and gets the first chance at back presses. Size
 * messages reach onToggleWebappSize2 and go to the VideoHost; PiP buttons are broadcasts caught by
 * controlReceiver, whose registration updateControlReceiver ties to PiP mode.
 */
package atws.activity.video;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BaseBundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PipUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.StringUtils;

import utils.CommonUtils2;

import melneno.WebAppType;
import melneno.WebViewUrl;

/**
 * A video fragment with defined fullscreen layout. {@link VideoWebChromeClient} handles fullscreen related events.
 * <p/>
 * In PiP mode the play / pause actions are broadcast and forwarded to the web app as
 * {@link VideoFragment.VideoMode} control messages. The control receiver is registered while
 * PiP mode is active; the PiP state is synced when the fragment is attached to a context.
 */
public class VideoFragment extends WebDrivenFragment<VideoSubscription> {

    /**
     * Set only when createWebChromeClient runs; back handling and receiver removal check it for
     * null first.
     */
    public VideoWebChromeClient webChromeClient;
    /**
     * Integer.MAX_VALUE marks that no layout was set, so getLayoutResId falls back to the
     * superclass layout.
     */
    public int layoutResId = Integer.MAX_VALUE;
    /**
     * Tracks whether controlReceiver is registered, so updateControlReceiver adds or removes it
     * only on a real change.
     */
    public boolean pipReceiverRegistered = false;

    @Override
    public VideoSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        VideoSubscription videoSubscription = new VideoSubscription(subscriptionKey);
        if (getArguments().containsKey("atws.tws.link.tool") && getArguments().containsKey("atws.uri.query")) {
            videoSubscription.setVideoUrl(
                    new Uri.Builder().scheme("tws").authority(getArguments().getString("atws.tws.link.tool"))
                                          .encodedQuery(getArguments().getString("atws.uri.query")).toString()
            );
        }
        return videoSubscription;
    }

    @Override
    public Gen2BaseWebAppProcessor createWebAppProcessor() {
        return new Gen2BaseWebAppProcessor(this) {

            @Override
            public String getProcessorName() {
                return "VideoFragment.Gen2BaseWebAppProcessor";
            }

            @Override
            public void configureWebSettings(WebView webView) {
                super.configureWebSettings(webView);

                WebSettings webViewSettings = webView.getSettings();
                // Pages loaded from file URLs get access from any origin, and media may start
                // playing without a user tap.
                webViewSettings.setAllowUniversalAccessFromFileURLs(true);
                webViewSettings.setMediaPlaybackRequiresUserGesture(false);
            }

            @Override
            public WebChromeClient createWebChromeClient() {
                BaseActivity activity = (BaseActivity) getActivity();
                getLogger().log("createWebChromeClient() activity=" + activity);
                // Each container is looked up in the activity first and then in this fragment's
                // own content view; either can stay null if neither holds it.
                View nonFullScreenView = activity.findContentView(R.id.non_full_screen_video_layout);
                if (nonFullScreenView == null && VideoFragment.this.getContentView() != null) {
                    nonFullScreenView = VideoFragment.this.getContentView().findViewById(R.id.non_full_screen_video_layout);
                }
                ViewGroup fullScreenView = (ViewGroup) activity.findContentView(R.id.full_screen_video_layout);
                if (fullScreenView == null && VideoFragment.this.getContentView() != null) {
                    fullScreenView = (ViewGroup) VideoFragment.this.getContentView().findViewById(R.id.full_screen_video_layout);
                }
                getLogger().log(" nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView);
                final OrientationEventListener orientationEventListener = new OrientationEventListener(activity) {
                    public final boolean isNear(int orientation, int angle, int deviance) {
                        // Both bounds are strict: with angle 90 and deviance 10, readings 81 to 99
                        // count as near, while 80 and 100 do not.
                        return orientation > angle - deviance && orientation < angle + deviance;
                    }

                    @Override
                    public void onOrientationChanged(int orientation) {
                        // Once the device is held near a landscape angle, orientation goes back to
                        // the user setting and the listener turns itself off; the value -1 that
                        // Android reports when the device lies flat never matches.
                        if (isNear(orientation, 90, 10) || isNear(orientation, 270, 10)) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            disable();
                        }
                    }
                };
                // The client is kept in the field as well as returned, so back presses and
                // receiver removal can reach it later.
                VideoFragment.this.webChromeClient = new VideoWebChromeClient(nonFullScreenView, fullScreenView, this, getLogger()) {
                    @Override
                    public String getTag() {
                        return "VideoWebChromeClient";
                    }

                    @Override
                    public void onFullScreenChanged(boolean fullscreen) {
                        final BaseActivity activity = (BaseActivity) getActivity();
                        getLogger().debug(".onToggledFullScreen(fullScreen=" + fullscreen + "), activity=" + activity);
                        if (activity != null) {
                            BaseUIUtil.setVisibleOrGone(activity.getToolbar(), !fullscreen);
                            // Fullscreen locks to either landscape side and leaving it follows the
                            // sensor; the listener is enabled on every change, so a later rotation
                            // near 90 or 270 degrees releases the lock.
                            activity.setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            orientationEventListener.enable();

                            Window window = activity.getWindow();
                            WindowManager.LayoutParams layoutParams = window.getAttributes();
                            // Fullscreen adds both the fullscreen and keep-screen-on flags, and
                            // leaving clears exactly those two bits, leaving other window flags as
                            // they were.
                            if (fullscreen) {
                                layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            } else {
                                layoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                            window.setAttributes(layoutParams);
                            window.getDecorView().setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                    }
                };
                return VideoFragment.this.webChromeClient;
            }
        };
    }

    @Override
    public String getTitle() {
        return StringUtils.nullToEmpty(getSubscription().getVideoTitle());
    }

    @Override
    public String getSubscriptionName() {
        return "VideoFragment";
    }

    @Override
    public boolean onBackPressed6() {
        WebView webView = getWebView();
        logger().info(".onBackPressed() webView=" + webView + "; videoWebChromeClient=" + webChromeClient, true);
        // With both a WebView and a chrome client, back is always consumed: the chrome client
        // tries first and the subscription navigates back otherwise; without them, false leaves
        // the press to the caller.
        if (webView != null && webChromeClient != null) {
            boolean hasByWebChromeClient = webChromeClient.handleBackPress();
            logger().info(" handled by videoWebChromeClient=" + hasByWebChromeClient, true);
            if (!hasByWebChromeClient) {
                getSubscription().goBack();
            }
            return true;
        }
        return false;
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer;
    }

    public void setLayoutResId(int resId) {
        layoutResId = resId;
    }

    @Override
    public int getLayoutResId() {
        return layoutResId == Integer.MAX_VALUE ?
                super.getLayoutResId() :
                layoutResId;
    }

    @Override
    public boolean hasDirectFullScreen() {
        return true;
    }

    @Override
    public void onWebLoadStarted() {
        super.onWebLoadStarted();
        // The loading state is cleared as soon as the page starts loading rather than when it
        // finishes.
        setLoading(false);
    }

    @Override
    public void onContextAttached(Context context) {
        super.onContextAttached(context);
        // Matches receiver registration to the activity's current PiP state, which can already be
        // on when the fragment attaches.
        syncPictureInPictureState();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the control receiver so it does not stay registered after the fragment leaves
        // its activity.
        updateControlReceiver(false);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        // Orientation returns to the sensor on every PiP change, dropping a landscape lock set for
        // fullscreen, and the control receiver follows the new mode.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        updateControlReceiver(isInPictureInPictureMode);
    }

    public void onToggleWebappSize2(final String size, final String title) {
        logger().debug(".onToggleWebappSize() size=" + size + "; title=" + title);
        // The work is posted to the UI thread because it changes views and activity state;
        // getActivity() must be non-null when this is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stays null for "condensed" and any unknown size, so only "regular" and
                // "extended" resize the host and update the subscription title.
                Boolean webAppFullScreen = null;

                if (StringUtils.areEqual(size, "regular")) {
                    webAppFullScreen = false;
                } else if (StringUtils.areEqual(size, "extended")) {
                    webAppFullScreen = true;
                } else if (StringUtils.areEqual(size, "condensed")) { // Go to PiP mode
                    // Picture-in-picture goes through the host, which is the parent fragment if it
                    // implements VideoHost and otherwise the activity.
                    VideoHost videoHost = resolveVideoHost();
                    if (videoHost != null) {
                        videoHost.enterPictureInPicture();
                    }
                }

                logger().log(".onToggleWebappSize() size=" + size + "; webAppFullScreen=" + webAppFullScreen + "; title=" + title);
                if (webAppFullScreen != null) {
                    VideoHost videoHost = resolveVideoHost();

                    if (videoHost != null) {
                        videoHost.toggleWebAppSize(webAppFullScreen, title);
                        // The subscription title is stored only when a host exists, after the host
                        // has applied the new size.
                        getSubscription().setFullScreenTitle(webAppFullScreen, title);
                    }
                }
            }
        });
    }

    public enum VideoMode {
        PLAY, PAUSE
    }

    public final void syncPictureInPictureState() {
        if (PipUtils.isPictureInPictureSupported()) { // Sync pip mode state on activity start and when view has been created
            boolean isInPictureInPictureMode = getActivity().isInPictureInPictureMode();
            updateControlReceiver(isInPictureInPictureMode);
        }
    }

    public BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with the control action built in createRemoteAction are handled.
            if (!StringUtils.areEqual(intent.getAction(), "atws.activity.video.control")) {
                return;
            }

            // 1 - play, 2 - pause
            int controlType = intent.getIntExtra("atws.activity.video.extra_control_type", 0);
            final Activity activity = getActivity();
            // A missing extra reads as 0, which matches no case and is ignored. Play sends the
            // gaining-focus payload and swaps the PiP button to Pause; pause does the reverse.
            switch (controlType) {
                case 1:
                    try {
                        // If the payload cannot be built, the exception skips both the send and
                        // the PiP button update, and it is only logged.
                        sendToWebApp(buildControlPayload(VideoMode.PLAY));
                        activity.setPictureInPictureParams(
                                new PictureInPictureParams.Builder()
                                        .setActions(buildPipActions(activity, VideoMode.PLAY))
                                        .build()
                        );
                    } catch (JSONException e) {
                        logger().info("JSON error on play video action: " + e.getMessage(), true);
                    }
                    break;

                case 2:
                    try {
                        sendToWebApp(buildControlPayload(VideoMode.PAUSE));
                        activity.setPictureInPictureParams(
                                new PictureInPictureParams.Builder()
                                        .setActions(buildPipActions(activity, VideoMode.PAUSE))
                                        .build()
                        );
                    } catch (JSONException e) {
                        logger().info("JSON error on pause video action: " + e.getMessage(), true);
                    }
                    break;
            }
        }
    };

    /**
     * PLAY gives {"action":"gaining_focus","data":""} and PAUSE gives losing_focus; only a null
     * mode reaches UNKNOWN.
     */
    public final String buildControlPayload(VideoMode pipModeAction) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("action",
                pipModeAction == VideoMode.PLAY ? "gaining_focus" :
                        pipModeAction == VideoMode.PAUSE ? "losing_focus" : "UNKNOWN");
        payload.put("data", "");

        return payload.toString();
    }

    public final void updateControlReceiver(boolean register) {
        BaseActivity activity = getBaseActivity();
        if (PipUtils.isPictureInPictureSupported() && activity != null) {
            // XOR is true only when the wanted state differs from the current one; for example,
            // already registered with register true gives false, so the receiver is never added
            // twice.
            if (pipReceiverRegistered ^ register) { // If current and new values are different
                try {
                    if (register) {
                        // The flag changes only after the call returns, so on
                        // IllegalArgumentException it keeps its old value.
                        activity.registerReceiverCompat(controlReceiver, new IntentFilter("atws.activity.video.control"), false);
                        pipReceiverRegistered = true;
                    } else {
                        activity.unregisterReceiver(controlReceiver);
                        // Leaving PiP also passes a back press to the chrome client, the same call
                        // that back handling makes.
                        if (webChromeClient != null) {
                            webChromeClient.handleBackPress();
                        }
                        pipReceiverRegistered = false;
                    }
                } catch (IllegalArgumentException e) {
                    logger().err("Error registering / unregistering receiver - invalid state");
                }
            }
        }
    }

    /**
     * pipMode names the current state: PLAY offers one Pause button with request and action code
     * 2, PAUSE offers one Play button with code 1, matching the cases in controlReceiver.
     */
    public static ArrayList<RemoteAction> buildPipActions(Context context, VideoMode pipMode) {
        ArrayList<RemoteAction> actions = new ArrayList<RemoteAction>();
        switch (pipMode) {
            case PLAY:
                // Distinct request codes keep the Play and Pause PendingIntents apart, since
                // intents that differ only in extras would otherwise match the same PendingIntent.
                actions.add(
                        createRemoteAction(
                                context, 2,
                                2,
                                android.R.drawable.ic_media_pause,
                                "Pause")
                );
                break;
            case PAUSE:
                actions.add(
                        createRemoteAction(
                                context,
                                1,
                                1,
                                android.R.drawable.ic_media_play,
                                "Play"
                        )
                );
                break;
            default:
                CommonUtils2.logError("Get video actions error. Unknown video mode = " + pipMode);
        }

        return actions;
    }

    public static RemoteAction createRemoteAction(Context context, int requestCode, int actionCode, int iconResId, String title) {
        // The broadcast carries actionCode as the control type that controlReceiver switches on;
        // FLAG_IMMUTABLE stops the intent from being altered when sent.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, requestCode,
                new Intent("atws.activity.video.control").putExtra("atws.activity.video.extra_control_type", actionCode),
                PendingIntent.FLAG_IMMUTABLE
        );
        final Icon action = Icon.createWithResource(context, iconResId);
        return new RemoteAction(action, title, title, pendingIntent);
    }

    public final VideoHost resolveVideoHost() {
        Fragment parent = getParentFragment();
        // The parent fragment wins over the activity; null means neither implements VideoHost, and
        // callers then skip the request.
        if (parent instanceof VideoHost) {
            return (VideoHost) parent;
        }

        Activity activity = getActivity();
        return activity instanceof VideoHost ? (VideoHost) activity : null;
    }

    @Override
    public void addUrlParams(WebViewUrl webUrl) {
        BaseBundle args = getArguments();
        // For example, feed id "f" turns page.html?x=1 into page.html?x=1&activeFeed=f, before the
        // superclass adds its own parameters.
        if (args != null && args.containsKey("atws.activity.video.extra_video_feed_id")) {
            final Uri url = Uri.parse(webUrl.getUrl()).buildUpon()
                    .appendQueryParameter("activeFeed", args.getString("atws.activity.video.extra_video_feed_id"))
                    .build();
            webUrl.setUrl(url.toString());
        }
        super.addUrlParams(webUrl);
    }
}
