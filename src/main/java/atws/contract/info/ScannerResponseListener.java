/*
 * Receives parsed scanner responses and plain messages from ScannerCallbackAdapter.
 */
package atws.contract.info;

public interface ScannerResponseListener {

    void onResponse(ScannerResponse response);

    void onMessage(String message);
}
