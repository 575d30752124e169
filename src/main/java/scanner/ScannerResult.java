package scanner;

import java.util.List;

/**
 * The rows a scanner run returned, with the scanner they came from.
 */
public class ScannerResult {
    public final String scannerId;
    public final String serverName;
    public final boolean importReportingCodes;
    public final List items;

    public ScannerResult(String scannerId, String serverName, boolean importReportingCodes, List items) {
        this.scannerId = scannerId;
        this.serverName = serverName;
        this.importReportingCodes = importReportingCodes;
        this.items = items;
    }
}
