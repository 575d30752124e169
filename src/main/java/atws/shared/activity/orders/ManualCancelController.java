/*
 * Cancels the host's order, first asking for a cancel time through ManualCancelTimeDialog when the
 * account requires one. The host supplies the order id, order details, activity and dialog
 * callbacks. Its default canCancel is false, so a host must override it before any cancel goes
 * out. A chosen time, or null, is wrapped in an OrderMessage2 and passed to DebugFlags'
 * cancelOrder, whereas start sends a time-less cancel through the processor it is given.
 */
package atws.shared.activity.orders;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import account.Account;

import control.Control;
import control.DebugFlags;

import utils.AppLog;

import orders.OrderMessage2;
import orders.RawOrdersListener;

public class ManualCancelController {

    public final ManualCancelHost host;

    public ManualCancelController(ManualCancelHost manualCancelHost) {
        host = manualCancelHost;
    }

    /**
     * Sends a cancel request.
     * 
     * @param time represents manual cancel time for the Time-in-force DAY order. 
     * May be null if time selection is not needed.
     */
    public void cancelAtTime(Long time) {
        OrderMessage2 msg = OrderMessage2.create(null, host.getOrderId(), null, time);
        sendCancel(msg);
    }

    /**
     * Refuses with a logged warning unless host.canCancel() is true; onBeforeCancel runs before
     * the request is sent.
     */
    public void sendCancel(OrderMessage2 msg) {
        if (host.canCancel()) {
            host.onBeforeCancel();
            DebugFlags.getInstance().cancelOrder(msg, host.getOrderDetails());
        } else {
            AppLog.logWarning("order cancel is not allowed");
        }
    }

    /**
     * Unlike start, this takes the account from the caller, and a time-less cancel goes through
     * sendCancel rather than through a processor.
     */
    public void onCancelRequested(Account account) {
        if (Account.requiresCancelTime(account)) {
            showDialog(account);
        } else {
            cancelAtTime(null);
        }
    }

    /**
     * Starts the cancel of the host's order for the current account. A cancel that needs no time
     * goes out at once through the processor that the order's requests go through.
     */
    public void start(Control.OrderProcessor processor) {
        Account account = Control.getInstance().currentAccount();
        if (Account.requiresCancelTime(account)) {
            showDialog(account);
        } else if (host.canCancel()) {
            host.onBeforeCancel();
            processor.cancel(OrderMessage2.create(null, host.getOrderId(), null, null), host.getOrderDetails());
        } else {
            AppLog.logWarning("order cancel is not allowed");
        }
    }

    /**
     * Nothing is sent here; the dialog's time callback calls cancelAtTime later, so the cancel
     * follows the user's pick of a time.
     */
    public final void showDialog(Account account) {

        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setupDialog(dialog);
        dialog.prepareArguments();
        dialog.show(host.getActivity4().getSupportFragmentManager(), "manualCancelTimeTag");
    }

    /**
     * Fills out the specified dialog with callbacks.
     * 
     * @param dialog to set callbacks.
     */
    public void setupDialog(ManualCancelTimeDialog dialog) {
        Runnable callback = createTimeCallback(dialog);

        Runnable cancelAction = host.getCancelAction();
        setDialogCallbacks(dialog, callback, cancelAction);
    }

    /**
     * The time is read from the dialog when the callback runs, not when the callback is created.
     */
    public final Runnable createTimeCallback(final ManualCancelTimeDialog dlg) {
        return () -> onTimeSelected(dlg);
    }

    public final void setDialogCallbacks(final ManualCancelTimeDialog dialog, Runnable callback, Runnable cancelAction) {
        dialog.setListener(ManualCancelTimeDialog.createDialogListener(callback, cancelAction,
                host.getDismissListener()));
    }

    public final void onTimeSelected(final ManualCancelTimeDialog dlg) {
        Long time = dlg.getTimeMillis();
        cancelAtTime(time);
    }

    /**
     * Every method except getActivity4 has a default: null id, details, listener and action, and
     * canCancel false.
     */
    public interface ManualCancelHost {

        FragmentActivity getActivity4();

        default DialogInterface.OnDismissListener getDismissListener() {
            return null;
        }

        default boolean canCancel() {
            return false;
        }

        default void onBeforeCancel() {
        }

        default Long getOrderId() {
            return null;
        }

        default RawOrdersListener getOrderDetails() {
            return null;
        }

        default Runnable getCancelAction() {
            return null;
        }
    }
}
