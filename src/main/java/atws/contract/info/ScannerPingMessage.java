/*
 * Builds a "p" message that carries a new id and a boolean SCANNER_CONTENT field set from
 * dataEnabled; create performs both steps.
 */
package atws.contract.info;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class ScannerPingMessage extends FixMessage {
    public ScannerPingMessage() {
        super("p");
    }

    public static ScannerPingMessage create(boolean dataEnabled) {
        ScannerPingMessage msg = new ScannerPingMessage();
        msg.addNewId();
        msg.addField(AlertFieldIds.SCANNER_CONTENT.createBoolField(dataEnabled));
        return msg;
    }

}
