/*
 * A one-shot interceptor for the FIX dispatcher that turns the next message of type "d" into a
 * failed order-creation response. It overwrites the error code, status and text fields, feeds the
 * changed message back into the dispatcher and shows a Toast on the UI thread; messages of other
 * types get null.
 */
package atws.activity.base;

import app.fix.AlertMessage;

import app.xml.tags.AlertFieldIds;

import app.fix.FixIntMap;

import app.heartbeat.FixDispatcher;

import android.app.Activity;
import android.widget.Toast;

import control.Control;

public class OrderSubmitInterceptor implements FixDispatcher.MessageInterceptor {
    final private Activity activity;

    public OrderSubmitInterceptor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Boolean handle(String type, String messageId, final AlertMessage message) {
        if ("d".equals(type)) {
            // one-shot: remove itself before rewriting the response into an error
            Control.getInstance().getConnection().getFixDispatcher().removeInterceptor(this);

            FixIntMap map = message.getFields();
            map.putObject(AlertFieldIds.ERROR_CODE.key(), "order_cannot_be_created");
            map.putLong(AlertFieldIds.STATUS.key(), 0L);
            map.putObject(AlertFieldIds.MESSAGE_TEXT.key(), "There is not enough funds to place the order.");

            // Removal happens above first, so the re-dispatched message is not caught by this
            // interceptor again.
            Control.getInstance().getConnection().getFixDispatcher().processFixMessage(message);
            // handle may run off the UI thread, so the Toast is posted through runOnUiThread.
            activity.runOnUiThread(() -> showInterceptedToast(activity));
            return true;
        }
        return null;
    }

    public static void showInterceptedToast(Activity activity) {
        Toast.makeText(activity, "Order Entry submit response intercepted.", Toast.LENGTH_SHORT).show();
    }

}
