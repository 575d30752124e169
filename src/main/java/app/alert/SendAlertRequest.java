/*
 * Creates or edits an alert with a SendAlert request and reads alert id, success, text and status
 * from the reply.
 */
package app.alert;

import app.resources.ColorRes;
import fields.MessageFields;
import resource.StringRes;
import utils.CommonUtils2;

public class SendAlertRequest extends AlertRequest {

  public SendAlertRequest() {
    super("SendAlert");
    fields.add(new FieldBinding("alert id", MessageFields.ALERT_ID));
    fields.add(new FieldBinding("success", MessageFields.SUCCESS));
    fields.add(new FieldBinding("text", MessageFields.TEXT));
    fields.add(new FieldBinding("status", MessageFields.STATUS));
  }

  public Long getAlertId() {
    return MessageFields.ALERT_ID.get(response);
  }

  public void sendAlert(boolean isAlertEdit, final AlertInfo alertInfo, final OperationCallback cb) {
    alertInfo.setMerged(isAlertEdit);

    final String alertTitle = alertInfo.getName();
    final int maxAlertTitleLength = StringRes.getInteger(ColorRes.ALERT_NAME_MAX_LENGTH);
    
    // Only edits are trimmed, and alertInfo is changed in place. With a limit of 20, a
    // 25-character name keeps 19 characters, one below the limit; a new alert is sent with its
    // full name.
    if (isAlertEdit && alertTitle.length() > maxAlertTitleLength) {
      final int range = maxAlertTitleLength - 1;
      alertInfo.setName(alertTitle.substring(0, range));
      CommonUtils2.logWarning("Alert name is too long - cutting off the end");
    }
    super.execute(AlertMessage.ofAlert(alertInfo), cb);
  }
}
