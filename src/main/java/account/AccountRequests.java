package account;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;
import utils.OptionalValue;

/**
 * Requests for the default account (message type DA): REQUEST_TYPE G reads it, S sets it to the
 * ALLOCATION_ID given (none clears it). The reply carries ALLOCATION_ID and PRIMARY.
 */
public final class AccountRequests {

    public static final String MESSAGE_TYPE = "DA";

    private AccountRequests() {
    }

    public static FixMessage getDefault() {
        FixMessage message = new FixMessage(MESSAGE_TYPE);
        message.addNewId();
        message.addField(AlertFieldIds.REQUEST_TYPE.create("G"));
        return message;
    }

    public static FixMessage setDefault(OptionalValue account) {
        FixMessage message = new FixMessage(MESSAGE_TYPE);
        message.addNewId();
        message.addField(AlertFieldIds.REQUEST_TYPE.create("S"));
        Account a = (Account) account.orElse(null);
        if (a != null) {
            message.addField(AlertFieldIds.ALLOCATION_ID.create(a.getAllocationId()));
        }
        return message;
    }
}
