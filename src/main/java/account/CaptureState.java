package account;

import app.fix.AlertMessage;
import control.Control;

/**
 * Account data that the server sends without a request (message type NA): a new account list
 * replaces the accounts, sub-accounts and models go to the accounts they belong to, and the
 * requests waiting for them are told.
 */
public final class CaptureState {

    private CaptureState() {
    }

    public static void dispatch(AlertMessage message) {
        AllocationDataHolder update = new AllocationDataHolder(message);
        AllocationDataHolder holder = Control.getInstance().getAllocationHolder();
        if (holder != null) {
            holder.setAccountHolder(update);
            holder.getRequestManager().onAccountDataUpdated(update);
        }
    }
}
