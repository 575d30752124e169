package app.webapp;

import app.commands.CommandListener;
import app.fix.AlertMessage;

import commands.BaseCommand;

import org.json.JSONObject;

/**
 * Answer of a server request made for a web app: the JSON body of the reply, shaped by
 * buildPayload, is delivered to the page of the host.
 */
public class WebAppJsonCommand extends BaseCommand implements CommandListener {
    public final WebAppHost host;
    public final String name;

    public WebAppJsonCommand(WebAppHost host, String name) {
        this.host = host;
        this.name = name;
    }

    /**
     * The message for the page; by default the reply body itself.
     */
    public JSONObject buildPayload(JSONObject data, AlertMessage alert) {
        return data;
    }

    @Override
    public void handleCommand(JSONObject body, AlertMessage header) {
        JSONObject payload = buildPayload(body, header);
        if (payload != null && !host.sendMessageToWebApp(payload)) {
            host.logger().warning("WebAppJsonCommand " + name + ": the web app did not get the answer");
        }
    }

    public String getName() {
        return name;
    }
}
