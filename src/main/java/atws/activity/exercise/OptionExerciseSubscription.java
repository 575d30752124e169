/*
 * Subscription that drives the option exercise web app. startCommand cancels any earlier URL
 * logic, starts a new one for the OPTION_EXERCISE web app, resets the session and registers a
 * WebDrivenCommand; onRelogin unregisters that command and cancels the URL logic before the base
 * relogin. Messages from the page are routed in processMessage by their "T" type, and user input
 * goes back wrapped as a "user_input" action.
 */
package atws.activity.exercise;

import android.app.Activity;

import app.logging.StringUtils;

import atws.activity.melneno.CexCommand;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.NamedRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import control.Control;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.UrlBuilder;

import melneno.RestWebAppName;
import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

public class OptionExerciseSubscription extends WebDrivenSubscription {
    /**
     * The URL logic from the latest startCommand, cancelled before a replacement is made or on
     * relogin.
     */
    public RestWebAppUrlLogic m_urlLogic;
    public WebAppParams m_webParams;
    /**
     * The command registered by the latest startCommand; onRelogin unregisters it.
     */
    public WebDrivenCommand m_command;

    public OptionExerciseSubscription(BaseSubscription.SubscriptionKey key, WebAppParams webParams) {
        super(key);
        this.m_webParams = webParams;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.OPTION_EXERCISE;
    }

    @Override
    public String processMessage(JSONObject message) {
        JSONObject content = null;
        try {
            // Every message must carry a "P" object; without one getJSONObject throws, the error
            // is logged and null is returned, whatever the type.
            content = message.getJSONObject("P");
            String type = message.getString("T");
            JSONObject outJSON = new JSONObject();
            // HS answers with a setAttribs action whose data holds tab info with SSO parameters
            // added; BT sends its payload back unchanged; PR is handled below; any other type
            // returns null.
            if(type.equals("HS")) {

                JSONObject tabInfoJSON = addTabInfo(new JSONObject());
                JSONObject paramsJSON = addSsoParams(tabInfoJSON);

                outJSON.put("action", "setAttribs");
                outJSON.put("data", paramsJSON);

                return outJSON.toString();

            } else if(type.equals("BT")) {
                return content.toString();

            } else if(type.equals("PR")) {
                String action = content.getString("action");
                JSONObject data = content.getJSONObject("data");

                if(StringUtils.isEqual(action, "server")) {
                    String param = data.optString("param");
                    if(param.equals("tws://closetool/")) {
                        Activity activity = getActivity();
                        if ( activity != null ) {
                            activity.finish();
                        }
                        return null;
                    }
                }

                // A prompt action returns its whole payload, action and data included, as the
                // reply string.
                if(StringUtils.isEqual(action, "prompt")) {
                    return toJsonString(content);
                }

                // Other PR actions, and server actions with any other parameter, get null.
                return null;
            }
        } catch (JSONException e) {
            getLogger().logError(e.getMessage(), true);
        }
        return null;
    }

    @Override
    public String getInitialMessage() {
        return null;
    }

    @Override
    public void onRelogin() {
        Control.getInstance().unregisterCommand(m_command);
        if (m_urlLogic != null) {
            m_urlLogic.cancel();
        }
        super.onRelogin();
    }

    @Override
    public String getLogTag() {
        return "OptionExerciseSubscription";
    }

    @Override
    public WebAppHandshake createHandshake() {
        return new CexCommand(getHandshakeParams(), null, m_webParams.getConidExStr());
    }

    @Override
    public void sendUserInput(JSONObject data) throws JSONException {
        JSONObject newData = new JSONObject();
        // For example, input {"x":1} is sent as {"action":"user_input","data":{"x":1}}.
        newData.put("action", "user_input");
        newData.put("data", data);
        sendMessage(newData.toString());
    }

    /**
     * URL logic without SSO, caching or reloading, whose URL is the base one with the privacy-mode
     * parameter added by UrlBuilder.
     */
    public class OptionExerciseRestWebAppLogic extends RestWebAppInitDataLogic {

        public OptionExerciseRestWebAppLogic(RestWebAppName appName, WebAppParams webAppInitDataParams) {
            super(OptionExerciseSubscription.this, appName, webAppInitDataParams);
        }

        @Override
        public boolean isSsoRequired() {
            return false;
        }

        @Override
        public boolean isCacheable() {
            return false;
        }

        @Override
        public boolean isReloadable() {
            return false;
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder params) throws RestWebAppUrlLogic.URLComposeException {
            return UrlBuilder.appendPrivacyMode(super.composeUrl(params));
        }
    }

    public String toJsonString(JSONObject json) {
        return json.toString();
    }

    @Override
    public void startCommand() {
        // Clears the inherited ready flag first, before any new session is set up.
        m_ready.set(false);

        if (m_urlLogic != null) {
            m_urlLogic.cancel();
        }

        // The URL logic starts with fresh, empty WebAppParams, not the m_webParams given at
        // construction.
        NamedRestWebAppUrlLogic urlLogic = new OptionExerciseRestWebAppLogic(RestWebAppName.OPTION_EXERCISE, new WebAppParams());
        urlLogic.start();
        this.m_urlLogic = urlLogic;

        resetSession();

        WebDrivenCommand command = new WebDrivenCommand(getCommandName(), getCommandParams(), getCommandType().type());
        Control.getInstance().registerCommand(command);
        this.m_command = command;
    }
}
