package app.gardenor;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * Messages to the performance web app: the order quantity that the performance is computed for,
 * and the mode (chart kind) it shows. Both travel in a "PRF" object, as the handshake's quantity
 * does (QuantityJsonRequest).
 */
public final class QuantityMessages {

    private QuantityMessages() {
    }

    /**
     * {"PRF": {"QTY": qty}}
     */
    public static String buildQuantityChangeMessage(int quantity) {
        return performanceMessage("QTY", quantity);
    }

    private static String performanceMessage(String key, int value) {
        JSONObject message = new JSONObject();
        try {
            JSONObject performance = new JSONObject();
            performance.put(key, value);
            message.put("PRF", performance);
        } catch (JSONException e) {
            CommonUtils2.logError("QuantityMessages: " + e);
        }
        return message.toString();
    }

    /**
     * The message that switches the web app to a performance mode.
     */
    public static final class PerformanceModeMapper {

        private PerformanceModeMapper() {
        }

        /**
         * {"PRF": {"MODE": mode}}
         */
        public static String map(int mode) {
            return performanceMessage("MODE", mode);
        }
    }
}
