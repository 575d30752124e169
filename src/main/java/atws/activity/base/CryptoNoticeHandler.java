/*
 * Intercepts FIX alert messages while SecurityType.tradingReady is set: a "q" message that lacks
 * an alert-text field gets a fixed HTML crypto order notice added and is dispatched again. It
 * stays registered across "q" messages and unregisters itself only when a message arrives while
 * tradingReady is false.
 */
package atws.activity.base;

import app.contracts.SecurityType;

import app.fix.AlertMessage;
import app.fix.FixIntMap;

import app.heartbeat.FixDispatcher;

import app.xml.tags.AlertFieldIds;

import control.Control;

public class CryptoNoticeHandler implements FixDispatcher.MessageInterceptor {
    public final DebugMenuActions debugMenuActions;

    public CryptoNoticeHandler(DebugMenuActions debugMenuActions) {
        this.debugMenuActions = debugMenuActions;
    }

    @Override
    public Boolean handle(String messageID, String unused, AlertMessage message) {
        // The flag is checked on each message, so clearing it removes the interceptor at the next
        // message, whatever its ID.
        if (!SecurityType.tradingReady.get()) {
            Control.getInstance().getConnection().getFixDispatcher().removeInterceptor(this);
            return null;
        }

        if (messageID.equals("q")) {
            FixIntMap fixIntMap = message.getFields();
            AlertFieldIds.AlertFieldType alertFieldType = AlertFieldIds.ALERT_TEXT;
            // Only messages that lack alert text are filled in; one that already has text passes
            // through untouched, and null is returned.
            if (!fixIntMap.containsIntKey(alertFieldType.getId())) {
                String cryptoNotice = "<html><head></head><body>&nbsp;&nbsp;&nbsp;<span style=\"color:blue;font-size:300%;\">By tapping Submit to transmit your order, you are placing an order to trade cryptocurrency with Paxos, a New York limited trust company, and not at Example Company. No order to trade a cryptocurrency is accepted until accepted by Paxos.</span><br><br>&nbsp;&nbsp;&nbsp;<a href=\"https://www.company.example/en/index.php?f=14186\">For more information, please tap here</a></body></html>";
                message.getFields().putObject(alertFieldType.getId(), cryptoNotice);

                Control.getInstance().getConnection().getFixDispatcher().processFixMessage(message);
                return true;
            }
        }
        return null;
    }
}
