/*
 * Deletes alerts by id. It sends an AlertDelete request through the inherited execute and reads
 * alert id, success and text from the reply.
 */
package app.alert;

import fields.MessageFields;

import java.util.Collections;
import java.util.List;

public class DeleteAlertRequest extends AlertRequest {

  public DeleteAlertRequest() {
    super("AlertDelete");
    fields.add(new FieldBinding("alert id", MessageFields.ALERT_ID));
    fields.add(new FieldBinding("success", MessageFields.SUCCESS));
    fields.add(new FieldBinding("text", MessageFields.TEXT));
  }

  public void deleteAlert(final Long alertId, final OperationCallback cb) {
    // A single id becomes a one-element list.
    deleteAlerts(Collections.singletonList(alertId), cb);
  }

  public void deleteAlerts(final List alertIds, final OperationCallback callback) {
    super.execute(AlertMessage.ofConids(alertIds), callback);
  }
}
