/*
 * Builds an "et" request carrying a fresh id and a SIDE field of "S"; VolumeSideRequest builds the
 * same message type with "V".
 */
package app.contracts;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class StockSideRequest extends FixMessage {
    public StockSideRequest() {
        super("et");
    }

    public static StockSideRequest createStockSide() {
        StockSideRequest stockSideRequest = new StockSideRequest();
        stockSideRequest.addNewId();
        stockSideRequest.addField(AlertFieldIds.SIDE.create("S"));
        return stockSideRequest;
    }
}
