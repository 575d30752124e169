/*
 * Routes a search response to a SearchListener. A message with any of the symbol, company name,
 * display name or chain key fields is parsed into a ContractSearchResult for onSummary; otherwise
 * its TEXT goes to onText, unless the error marker is set, in which case the message is only
 * logged.
 */
package app.contracts;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;
import utils.CommonUtils2;

public class ResponseDispatcher implements DataCallback {

    public final SearchListener listener;

    public ResponseDispatcher(SearchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(AlertMessage alert) {
        if (AlertFieldIds.SYMBOL.findValue(alert.getMessage()) != null ||
                AlertFieldIds.COMPANY_NAME.findValue(alert.getMessage()) != null ||
                AlertFieldIds.DISPLAY_NAME.findValue(alert.getMessage()) != null ||
                AlertFieldIds.CHAIN_KEY_TAG.findValue(alert.getMessage()) != null) {
            ContractSearchResult searchResult = ContractSearchResult.fromResponse(alert);
            listener.onSummary(searchResult);
        } else if (!AlertFieldIds.ERROR_MARKER.findValue(alert.getMessage())) {
            listener.onText(AlertFieldIds.TEXT.findValue(alert.getMessage()));
        } else {
            CommonUtils2.logWarning("Can't recognize response [" + alert + "]");
        }
    }
}
