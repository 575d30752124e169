/*
 * Turns a security definition reply into a GardeNorData that is passed to a StrikeLoadCallback. A
 * reply whose success flag is present and false goes to onError with its message text. Any other
 * reply is read field by field, with no JSON step and no checks on the values.
 */
package app.optionchain;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

/**
 * Parses a security definition response into GardeNorData.
 */
public class SecurityDefinitionHandler implements DataCallback {

    public final StrikeLoadCallback listener;

    public SecurityDefinitionHandler(StrikeLoadCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(AlertMessage alertMessage) {
        Message2 message = alertMessage.getMessage();

        if (AlertFieldIds.successFlag.isPresent(message) && !AlertFieldIds.successFlag.isTrue(message)) {
            listener.onError(AlertFieldIds.messageText.get(message));
        } else {
            // The conId value comes from the messageText field, the same field that holds the
            // error text when the reply fails.
            String conId = AlertFieldIds.messageText.get(message);
            String k = AlertFieldIds.detailsK.get(message);
            String b = AlertFieldIds.detailsB.get(message);
            String bs = AlertFieldIds.detailsBs.get(message);
            String lastPrice = AlertFieldIds.lastPrice.get(message);

            GardeNorData result = new GardeNorData(conId, k, b, bs, lastPrice);

            listener.onLoaded(result);
        }
    }
}
