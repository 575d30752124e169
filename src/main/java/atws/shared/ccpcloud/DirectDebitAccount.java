package atws.shared.ccpcloud;

import atws.contract.info.ScannerContent;

/**
 * A scanner of the settings on its way to cloud storage: its name and its parameters as the
 * storage keeps them (JSON).
 */
public class DirectDebitAccount {

    public final ScannerContent scanner;

    public DirectDebitAccount(ScannerContent scanner) {
        this.scanner = scanner;
    }

    public String getName() {
        return scanner.getName();
    }

    public String getData() {
        return scanner.encodeJSON().toString();
    }
}
