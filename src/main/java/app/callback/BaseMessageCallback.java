package app.callback;

import app.fix.AlertMessage;
import commands.CommandCallback;

import org.json.JSONObject;

/**
 * A JSON reply command that hands the body to onJson.
 */
public abstract class BaseMessageCallback extends CommandCallback {

    @Override
    public void onReceive(JSONObject json, AlertMessage message) {
        onJson(json, message);
    }

    public abstract void onJson(JSONObject json, AlertMessage message);
}
