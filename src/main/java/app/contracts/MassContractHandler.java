/*
 * Routes contract responses. A message with either type-group id becomes a TypeGroupSection that
 * is passed to the listener's onContract. Otherwise its TEXT field, if present, goes to onText,
 * and any other message is only logged as unrecognized.
 */
package app.contracts;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;
import contract.TypeGroupSection;
import utils.CommonUtils;
import utils.StringUtils;

public class MassContractHandler implements DataCallback {
    public final ContractListener m_listener;

    public MassContractHandler(ContractListener listener) {
        this.m_listener = listener;
    }

    @Override
    public void onData(AlertMessage message) {
        // The string is concatenated only when logging is enabled, so with logging off no text is
        // built.
        if (CommonUtils.isLogEnabled()) CommonUtils.logDebug(StringUtils.concat2("MassContractCommand: ", message));

        if (!AlertFieldIds.TYPE_GROUP_ID.isPresent(message.getBody()) && !AlertFieldIds.TYPE_GROUP_ALT_ID.isPresent(message.getBody())) {
            if (AlertFieldIds.TEXT.isPresent(message.getBody())) {
                this.m_listener.onText(AlertFieldIds.TEXT.getValue(message.getBody()));
            } else {
                CommonUtils.logWarning("can't recognize response [" + message + "]");
            }
        } else {
            TypeGroupSection section = new TypeGroupSection(message);
            this.m_listener.onContract(section);
        }
    }
}
