package app.scanner;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

/**
 * Asks for the filter definitions of a scanner: a scanner parameters request ("v") carrying the
 * scanner's code name in DATA.
 */
public class ScannerFiltersRequest extends FixMessage {

    public ScannerFiltersRequest(String scannerCode) {
        super("v");
        addNewId();
        addField(AlertFieldIds.DATA.withValue(scannerCode));
    }

    /**
     * The id the reply is routed by.
     */
    public String requestId() {
        return getMessageId();
    }
}
