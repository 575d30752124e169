/*
 * Handles P&L computation replies. When the PNL_COMPUTATION flag is not true, the TEXT field goes
 * to the listener's onText. Otherwise the payload is parsed into an ItemList and passed to
 * onHistory.
 */
package app.contracts;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;

import org.json.JSONException;

import utils.CommonUtils;

public class PnlMessageHandler implements DataCallback {
    public final HistoryListener m_listener;

    public PnlMessageHandler(HistoryListener listener) {
        this.m_listener = listener;
    }

    @Override
    public void onData(AlertMessage message) {
        if (!AlertFieldIds.PNL_COMPUTATION.isTrue(message.getBody())) {
            this.m_listener.onText(AlertFieldIds.TEXT.getValue(message.getBody()));
        } else {
            try {
                ItemList items = ItemList.parse(message);
                this.m_listener.onHistory(items);
            } catch (JSONException e) {
                CommonUtils.logErrorWithCause("Pnl computation message process failed: ", e);
                this.m_listener.onText((String)null);
            }
        }
    }
}
