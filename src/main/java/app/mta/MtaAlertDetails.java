/*
 * An alert details request named "MtaAlertDetails". sendDetails builds an alert message for the
 * MTA tool's base id with the given cancel flag and executes it with the callback.
 */
package app.mta;

import app.alert.AlertDetailsRequest;
import app.alert.AlertMessage;
import app.alert.OperationCallback;
import app.impact.icons.MtaAlertTool;

public class MtaAlertDetails extends AlertDetailsRequest {
    public MtaAlertDetails() {
        super("MtaAlertDetails");
    }

    public void sendDetails(OperationCallback cb, boolean cancel) {
        super.execute(AlertMessage.ofTool(MtaAlertTool.getBaseId(), cancel), cb);
    }
}
