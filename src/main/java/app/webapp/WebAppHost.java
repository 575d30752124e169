package app.webapp;

import app.logging.Logger;

import org.json.JSONObject;

/**
 * A web app screen that the answers of its server requests are delivered to.
 */
public interface WebAppHost {
    Logger logger();

    /**
     * @return true when the page got the message
     */
    boolean sendMessageToWebApp(JSONObject message);
}
