/*
 * Turns a reply message into one call on its ManualTriggerStrategy sink. An explicit SUCCESS of
 * false reports the error text through onFailure; anything else splits the primary and secondary
 * lists on ";" and passes both to onResult.
 */
package app.contracts;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import utils.StringVector;
import utils.TextUtils;

public class RecordSplitter implements DataCallback {
    public final ManualTriggerStrategy sink;

    public RecordSplitter(ManualTriggerStrategy sink) {
        this.sink = sink;
    }

    @Override
    public void onMessage(AlertMessage alertMessage) {
        String primaryList = AlertFieldIds.PRIMARY_LIST.getValue(alertMessage.getEntries());
        String secondaryList = AlertFieldIds.SECONDARY_LIST.getValue(alertMessage.getEntries());
        AlertFieldIds.BooleanField success = AlertFieldIds.SUCCESS;
        // An absent SUCCESS field counts as success; only a present false value fails.
        if (success.isPresent(alertMessage.getEntries()) && !success.getValue(alertMessage.getEntries())) {
            this.sink.onFailure(AlertFieldIds.ERROR_TEXT.getValue(alertMessage.getEntries()));
        } else {
            // An empty or missing list reaches the sink as null rather than as an empty vector.
            StringVector primaryVector = StringUtils.isNotEmpty(primaryList) ? TextUtils.split(primaryList, ";") : null;
            StringVector secondaryVector = StringUtils.isNotEmpty(secondaryList) ? TextUtils.split(secondaryList, ";") : null;
            this.sink.onResult(primaryVector, secondaryVector);
        }
    }
}
