/*
 * Builds outgoing "qi" messages. create stamps a new id, then adds the account and the filter as
 * fields, in that order.
 */
package app.contracts;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class QuoteInfoMessage extends FixMessage {
    public QuoteInfoMessage() {
        super("qi");
    }

    public static QuoteInfoMessage create(final String account, final String filter) {
        QuoteInfoMessage message = new QuoteInfoMessage();
        message.addNewId();
        message.addField(AlertFieldIds.ACCOUNT.toField(account));
        message.addField(AlertFieldIds.FILTER.toField(filter));
        return message;
    }
}
