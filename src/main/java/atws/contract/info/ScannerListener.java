/*
 * Receives what ScannerParser extracts: a version message from alerts, and names.
 */
package atws.contract.info;

public interface ScannerListener {
    void onVersionReceived(ScannerVersionMessage response);

    void onNamesReceived(String[] names);
}
