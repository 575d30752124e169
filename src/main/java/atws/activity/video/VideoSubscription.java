/*
 * Drives the video web app: it serves video.html as a VIDEO command, adds the picture-in-picture
 * flag where supported, and keeps size, URL, full-screen and title state shared with the video
 * fragment. Received messages are filtered so that HS payloads stop here. The toggle_webapp_size
 * custom action is consumed locally by resizing the fragment instead of going to the superclass.
 * After each bridge message, a stored video URL is sent to the page as an open_video action. The
 * subscription is not paused while picture-in-picture is active and is dropped on disconnect.
 */
package atws.activity.video;

import app.logging.StringUtils;

import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.PipUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

public class VideoSubscription extends WebDrivenSubscription {
    public VideoSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * Current size; toggleSize only produces regular or extended, while the toggle action may
     * store any non-empty string.
     */
    public String size = "regular";
    public String videoUrl;
    public boolean fullScreen;
    public String videoTitle;

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.VIDEO;
    }

    @Override
    public String getHtmlPage() {
        return "video.html";
    }

    @Override
    public List getFlags() {
        // Without picture-in-picture support the flag list is null, not an empty list.
        return PipUtils.isPictureInPictureSupported() ? Arrays.asList("PIC_IN_PIC") : null;
    }

    @Override
    public String preProcessCustomSentData(JSONObject jsonObject, String action2) throws JSONException {
        if ("toggle_webapp_size".equals(action2)) {
            JSONObject data = jsonObject.getJSONObject("data");
            CommonUtils2.logDebug("preProcessCustomSentData FIELD_TOGGLE_WEBAPP_SIZE data=" + data);
            String new_size = data.optString("size");
            String new_title = data.optString("title");
            CommonUtils2.logDebug(" size=" + new_size +
                    "; title=" + new_title
            );
            // An empty or missing size (optString gives "") leaves the state unchanged. A failure
            // while resizing the fragment is logged and not rethrown.
            if (StringUtils.isNotEmpty(new_size)) {
                try {
                    applySize(new_size, new_title);
                } catch (Exception e) {
                    CommonUtils2.logErrorWithCause("onToggleWebappSize error: " + e, e);
                }
            }
            // The action ends here with null and never reaches the superclass.
            return null;
        }
        return super.preProcessCustomSentData(jsonObject, action2);
    }

    @Override
    public String preProcessReceivedData(JSONObject json) {
        try {
            JSONObject payload = json.getJSONObject("P");
            String type = json.getString("T");
            if (CommonUtils2.isLogEnabled()) {
                CommonUtils2.logDebug("VideoSubscription.preProcessReceivedData: " + json);
            }
            // BT passes its P payload through and HS yields null. Any other type is logged as
            // unexpected, but its payload still passes. For example, T="BT" returns P as text and
            // T="HS" returns null.
            if (!CommonUtils2.equalsIgnoreCase(type, "BT")) {
                if (StringUtils.equals(type, "HS")) {
                    payload = null; // HS messages are not passed on
                } else {
                    CommonUtils2.logError("VideoSubscription.preProcessReceivedData: unexpected message type=\"" + type + "\", " + json);
                }
            }
            return payload != null ? payload.toString() : null;
        } catch (JSONException e) {
            // A missing T or P field throws here; the error is logged and null is returned.
            CommonUtils2.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

    @Override
    public void onBridgeMessage(JSONObject bridgeMsg, JSONObject payload) throws JSONException {
        super.onBridgeMessage(bridgeMsg, payload);
        // Each bridge message re-sends the stored URL, so the page gets open_video as long as a
        // URL is set.
        if (videoUrl != null) {
            JSONObject data = new JSONObject().put("url", videoUrl);
            JSONObject oMsg = new JSONObject().put("action", "open_video").put("data", data);
            getWebDrivenView().sendJsonMessage(oMsg.toString());
        }
    }

    @Override
    public void fillRequest(JSONObject rtObj, JSONObject jsonObject) throws JSONException {
        super.fillRequest(rtObj, jsonObject);
        // The request carries the version under V on top of what the superclass fills in.
        rtObj.put("V", getVersion());
    }

    /**
     * Handshake without extra payload.
     */
    @Override
    public WebAppHandshake createHandshake() {
        return new WebAppHandshake(getVersion(), null) {
            @Override
            public void addPayload(JSONObject jsonObj) {
            }
        };
    }

    @Override
    public void pauseSubscription() {
        // While picture-in-picture mode is active the pause is skipped and the subscription stays
        // as it was.
        if (!PipUtils.isPipModeActive()) {
            super.pauseSubscription();
        }
    }

    @Override
    public boolean processUrl(WebDrivenView webDrivenView, String url) {
        // No URL is handled by this subscription; false is returned for every one.
        return false;
    }

    @Override
    public String getSubscriptionName() {
        return "VideoSubscription";
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    public void toggleSize() {
        // Flips regular to extended with the fixed title, and any other value, extended or
        // unknown, back to regular with a null title.
        applySize(StringUtils.equals(size, "regular") ? "extended" : "regular",
                StringUtils.equals(size, "regular") ? "Real Vision" : null);
    }

    private void applySize(String newSize, String title) {
        size = newSize;
        // getFragment must be a VideoFragment or null; the new size is stored even when no
        // fragment is attached.
        VideoFragment fragment = (VideoFragment) getFragment();
        if (fragment != null) {
            fragment.onToggleWebappSize2(newSize, title);
        }
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
    }

    public void setFullScreenTitle(boolean isFullScreen, String title) {
        fullScreen = isFullScreen;
        videoTitle = title;
    }
}
