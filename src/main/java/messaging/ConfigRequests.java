package messaging;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import atws.shared.activity.config.CapabilityConfigBase;

import control.Control;

/**
 * Sends a settings change to the server: the settings go as JSON in one configuration request, and
 * the task applies the reply (or the failure) to the local settings.
 */
public final class ConfigRequests {

    /**
     * The message type of the configuration request.
     */
    public static final String CONFIG_MESSAGE_TYPE = "cf";

    private ConfigRequests() {
    }

    /**
     * When the request can't be sent (no connection), the task hears of it as a failure at once.
     */
    public static String sendConfig(MessageFields settings, CapabilityConfigBase task) {
        FixMessage message = new FixMessage(CONFIG_MESSAGE_TYPE);
        message.addField(AlertFieldIds.jsonData.of(settings.toJson().toString()));
        message.addNewId();
        String id = Control.getInstance().sendMessage(message, task);
        if (id == null) {
            task.onFailure("not connected");
        }
        return id;
    }
}
