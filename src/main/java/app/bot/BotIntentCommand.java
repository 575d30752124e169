package app.bot;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebAppHandshake;

/**
 * Handshake carrying an intent and its parameters for the bot web app.
 */
public class BotIntentCommand extends WebAppHandshake {

    public final String intent;
    public final Bundle intentParameters;

    /**
     * monitorId is passed to the handshake as its message id.
     */
    public BotIntentCommand(String toolVersion, String monitorId, String intent, Bundle parameters) {
        super(toolVersion, monitorId);
        this.intent = intent;
        this.intentParameters = parameters;
    }


    @Override
    public void addPayload(JSONObject iPayload) throws JSONException {
        // The payload is always BOT.COMMAND holding INTENT and INTENT_PARAMETERS.
        JSONObject bot = new JSONObject();
        bot.put("COMMAND", buildCommandJson());
        iPayload.put("BOT", bot);
    }


    /**
     * Create commands structure with INTENT and INTENT_PARAMETERS.
     *
     * @return command structure in proper json format
     * @throws JSONException if json is not consistent
     */
    public final JSONObject buildCommandJson() throws JSONException {
        JSONObject command = new JSONObject();
        command.put("INTENT", intent);
        command.put("INTENT_PARAMETERS", buildParametersJson());
        return command;
    }

    /**
     * A null bundle gives an empty object. Each value is read with Bundle.getString, so values of
     * other types come back null, and JSONObject.put drops a key whose value is null.
     */
    public final JSONObject buildParametersJson() throws JSONException {
        JSONObject parameters = new JSONObject();
        if (intentParameters != null) {
            for (String key : intentParameters.keySet()) {
                String value = this.intentParameters.getString(key);
                parameters.put(key, value);
            }
        }
        return parameters;
    }


}
