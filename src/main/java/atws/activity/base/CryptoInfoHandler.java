/*
 * Intercepts dispatched FIX alert messages. The first message with ID "cc" unregisters the
 * interceptor; if that message has an alert-text field, its text is replaced with a fixed HTML
 * notice and the message is dispatched again.
 */
package atws.activity.base;

import app.fix.AlertMessage;
import app.fix.FixIntMap;

import app.heartbeat.FixDispatcher;

import app.xml.tags.AlertFieldIds;

import control.Control;

public class CryptoInfoHandler implements FixDispatcher.MessageInterceptor {
    public final DebugMenuActions debugMenuActions;

    public CryptoInfoHandler(DebugMenuActions debugMenuActions) {
        this.debugMenuActions = debugMenuActions;
    }

    @Override
    public Boolean handle(String messageID, String fixMessage, AlertMessage alertMessage) {
        if ("cc".equals(messageID)) {
            // Removal happens before the field check, so a "cc" message without alert text still
            // ends interception.
            Control.getInstance().getConnection().getFixDispatcher().removeInterceptor(this);
            FixIntMap fixIntMap = alertMessage.getFields();
            AlertFieldIds.AlertFieldType alertFieldType = AlertFieldIds.ALERT_TEXT;
            if (fixIntMap.containsIntKey(alertFieldType.getId())) {
                alertMessage.getFields().putObject(alertFieldType.getId(), "Paxos is a New York limited trust company. If you place an order in a spot cryptocurrency, that order will be placed with Paxos (not Example Company), and your positions will be held in your name at Paxos (not Example Company). For more information, please <a href=\"https://hu.company.example/\">check this link</a>.");
                Control.getInstance().getConnection().getFixDispatcher().processFixMessage(alertMessage);
                return true;
            }
        }
        // Null is returned for every other message ID, or when the text field is missing.
        return null;
    }
}
