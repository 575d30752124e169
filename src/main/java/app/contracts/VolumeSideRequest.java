/*
 * Builds an "et" request carrying a fresh id and a SIDE field of "V"; StockSideRequest builds the
 * same message type with "S".
 */
package app.contracts;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class VolumeSideRequest extends FixMessage {
    public VolumeSideRequest() {
        super("et");
    }

    public static VolumeSideRequest createVolumeSide() {
        VolumeSideRequest volumeSideRequest = new VolumeSideRequest();
        volumeSideRequest.addNewId();
        volumeSideRequest.addField(AlertFieldIds.SIDE.create("V"));
        return volumeSideRequest;
    }
}
