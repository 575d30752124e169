package app.callbacks;

import app.fix.AlertMessage;
import commands.CommandCallback;

import org.json.JSONObject;

/**
 * A JSON reply command that hands the body to onResponse(JSONObject, AlertMessage).
 */
public abstract class JsonResponseHandler extends CommandCallback {

    @Override
    public void onReceive(JSONObject json, AlertMessage message) {
        onResponse(json, message);
    }

    public abstract void onResponse(JSONObject json, AlertMessage message);
}
