package activation;

import AlvoVik.DirectDebitAccount;
import AlvoVik.KeyCallbackError;

import java.util.ArrayList;

/**
 * The reply to the device report: what the key service offers this device's users.
 */
public interface ReportCallback {
    void success(boolean hasAssociatedDebitCard, ArrayList debitCards, ArrayList debitCardMerchants, boolean hasDirectDebit,
                 boolean directDebitEnabled, DirectDebitAccount[] directDebitAccounts, boolean hasCheckScan,
                 CheckScanAccount[] scanAccounts, String extra);

    void failure(KeyCallbackError error);
}
