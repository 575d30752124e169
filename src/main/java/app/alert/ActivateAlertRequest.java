/*
 * Sends a request that sets the activation flag on one or more alerts, and registers the three
 * response fields it reads back: id, success and text. Both public methods end in one execute call
 * with a message built from the id list and the flag.
 */
package app.alert;

import app.xml.tags.AlertFieldIds;

import java.util.Collections;
import java.util.List;

public class ActivateAlertRequest extends AlertRequest
{
    public ActivateAlertRequest()
    {
        super( "AlertActivate");

        fields.add( new FieldBinding( "alert id", AlertFieldIds.ORDER_ID));
        fields.add( new FieldBinding( "success",  AlertFieldIds.SUCCESS));
        fields.add( new FieldBinding( "text",    AlertFieldIds.TEXT));
    }

    public void activateAlert(Long alertId, boolean activate, OperationCallback callback)
    {
        // Wrapping the id in a one-element list lets the single-alert call reuse the batch path.
        activateAlerts(Collections.singletonList(alertId), activate, callback);
    }

    public void activateAlerts(List alertIds, boolean activate, OperationCallback callback)
    {
        super.execute(AlertMessage.ofAccounts(alertIds, activate), callback);
    }
}
