/*
 * Connects the bot web page with the server's bot channel: buildOutgoingMessage turns page actions
 * into IN or FB messages, and handleMessage turns server HS, BT and NA messages into page actions.
 * messageId is shared state: BT and NA set it, createCommand puts it in the handshake, and
 * getFlags asks for FORCE_SUBSCRIBE while it is null. The origin, conid, order and intent setters
 * must run before createCommand for their values to reach the handshake.
 */
package app.bot;

import android.os.Bundle;

import app.logging.StringUtils;

import atws.activity.ibbot.IBBotFragment;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

public class BotSubscription extends WebDrivenSubscription {

    public String messageId = null;

    public String originId;
    public String conid;
    public OrderDataParcelable order;

    public String intent;
    public Bundle intentParameters;


    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public void setConid(String conid) {
        this.conid = conid;
    }

    public void setOrder(OrderDataParcelable order) {
        this.order = order;
    }

    public void setIntent(String intent, Bundle parameters) {
        this.intent = intent;
        this.intentParameters = parameters;
    }

    public BotSubscription(BaseSubscription.SubscriptionKey iSubscriptionKey) {
        super(iSubscriptionKey);
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.BOT;
    }

    @Override
    public String buildOutgoingMessage(JSONObject iInput, String iAction) throws JSONException {
        JSONObject out = new JSONObject();
        // The data object is read before the action is checked, so input without "data" throws
        // even for vrStart and vrEnd.
        JSONObject obj = iInput.getJSONObject("data");
        // For example, feedback with data {} yields {"T":"FB","P":{}}; openURL opens the link here
        // and, like the voice actions and unknown actions, returns null so nothing is sent.
        switch (iAction) {
            case "userInput":
            case "action":
                out.put("T", "IN");
                out.put("P", obj);
                return out.toString();
            case "vrStart":
            case "vrEnd":
                return null;
            case "feedback":
                out.put("T", "FB");
                out.put("P", obj);
                return out.toString();
            case "openURL":
                String url = obj.getString("url");
                openUrl(url, true, null);
                break;
        }
        return null;
    }


    @Override
    public String handleMessage(JSONObject iResp) {
        try {
            JSONObject jdata = iResp.getJSONObject("P");
            String type = iResp.getString("T");
            JSONObject jsonObj = new JSONObject();
            if (type.equals("HS")) {
                if (jdata.has("FG")) {
                    // FG is a decimal string used as a bit set: bit 0 clears the page and bit 2
                    // requires AID and AK, so FG "5" (binary 101) does both. Non-numeric text
                    // throws NumberFormatException, which the handler below does not catch.
                    int flags = Integer.parseInt(jdata.getString("FG"));
                    if ((flags & 0x1) == 0x1) {
                        sendClear();
                    }
                    if(((flags >> 2) & 0x1) == 0x1) {
                        // both keys are required; getString throws if one is missing
                        jdata.getString("AID");
                        jdata.getString("AK");
                    }
                }

                // Each add*Attributes call returns the object the next one extends, so all
                // attributes end up in one object before the fixed values are set.
                JSONObject attribs = addBaseAttributes(new JSONObject());
                attribs = addDisplayAttributes(attribs);
                attribs = addClientAttributes(attribs);
                attribs.put("mic", false);
                attribs.put("size", 16);
                attribs.put("animationDisabled", IBBotFragment.isSetupComplete() || ConfigStorage.ChartPreferencesHolder.isAnimationDisabled());
                jsonObj.put("action", "setAttribs");
                jsonObj.put("data", attribs);
            } else if (type.equals("BT")) {
                String mid = jdata.getString("MID");
                // Later handshakes carry this id, and getFlags stops adding FORCE_SUBSCRIBE.
                messageId = mid;
                JSONObject content = jdata.getJSONObject("CT");
                jsonObj.put("action", "message");
                jsonObj.put("data", content);
            } else if (type.equals("NA")) {
                String mid = jdata.getString("MID");
                messageId = mid;
                String action = jdata.getString("action");
                if ("url-open".equals(action)) {
                    handleUrlOpen(jdata);
                }
                return null;
            } else {
                return null;
            }
            return jsonObj.toString();
        } catch (JSONException e) {
            CommonUtils2.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

    public final void sendClear() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("action", "clear");

        WebDrivenView webView = getWebDrivenView();
        // Without a web view the clear request is dropped, not queued.
        if (webView != null) {
            webView.sendJsonMessage(jsonObj.toString());
        }
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public String getStartPage() {
        return "index.html";
    }

    @Override
    public String getSubscriptionName() {
        return "IBBotSubscription";
    }

    @Override
    public WebAppHandshake createCommand() {
        // Any non-empty intent wins over origin, conid and order.
        if (StringUtils.isEmpty(intent)) {
            return new BotOrderCommand(getToolVersion(), messageId, originId, conid, order);
        } else {
            return new BotIntentCommand(getToolVersion(), messageId, intent, intentParameters);
        }
    }

    /**
     * Static, so both flags apply to every instance.
     */
    public static boolean defineFlag = true;
    public static boolean roRwFlag = false;

    @Override
    public List getFlags() {
        List<String> flags = new ArrayList<String>();
        PersistentSettings ps = UserPersistentStorage.getCurrent();
        if (ps != null) {
            // The mark is cleared as soon as it is read, so NEW_USER is sent only on a call where
            // isNewUser returns true.
            if (ps.isNewUser()) {
                ps.clearNewUser();
                flags.add("NEW_USER");
            }
        }
        if(messageId == null) {
            flags.add("FORCE_SUBSCRIBE");
        }
        if(defineFlag) {
            flags.add("DEFINE");
        }
        if(roRwFlag) {
            flags.add("RO_RW");
        }
        // BOT2_1 and SSO are sent on every call.
        flags.add("BOT2_1");
        flags.add("SSO");
        return flags;
    }
}
