package currency;

import account.Account;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fix.LineEntry;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import control.Control;

import java.util.ArrayList;
import java.util.List;

/**
 * A question about the account's currencies, sent as message type "FX" (the type of the currency
 * conversions) with its own sub type: the base currency, the currency pairs, the exchange data of
 * a currency, the rates of pairs. The cash positions are subscribed with message type "CP"; the
 * server then sends "CP" messages without a request id (see CurrencyProvider).
 */
public class CurrencyRequest extends FixMessage {

    public static final String MESSAGE_TYPE = "FX";
    public static final String CASH_POSITIONS_TYPE = "CP";

    public static final String BASE_CURRENCY = "B";
    public static final String PAIRS = "C";
    public static final String EXCHANGE_DATA = "E";
    public static final String RATES = "R";

    public static final String SUBSCRIBE = "S";
    public static final String UNSUBSCRIBE = "U";

    public CurrencyRequest(String type, String subType, Account account) {
        super(type);
        addField(AlertFieldIds.SUB_TYPE.create(subType));
        if (account != null) {
            addField(AlertFieldIds.ACCOUNT.create(account.getAccountId()));
        }
    }

    public CurrencyRequest(String subType) {
        this(MESSAGE_TYPE, subType, Control.getInstance().getSelectedAccount());
    }

    public CurrencyRequest with(AlertFieldIds.AlertFieldType field, Object value) {
        addField(field.create(value));
        return this;
    }

    /** Sends the request; when it can't be sent the reply hears it at once. */
    public String send(Reply reply) {
        String id = Control.getInstance().sendMessage(this, reply);
        if (id == null && reply != null) {
            reply.onError("not connected");
        }
        return id;
    }

    /** The fields of the message in groups, each group starting with the start field. */
    public static List<List<LineEntry>> groups(Message2 message, AlertFieldIds.AlertFieldType start) {
        List<List<LineEntry>> result = new ArrayList<>();
        List<LineEntry> group = null;
        for (LineEntry line : message.getMessages()) {
            if (line.getTag() == start.getTag()) {
                group = new ArrayList<>();
                result.add(group);
            }
            if (group != null) {
                group.add(line);
            }
        }
        return result;
    }

    /**
     * The reply to one request: an error (SUCCESS false or an error text) or the fields of the
     * answer.
     */
    public abstract static class Reply implements DataCallback {

        @Override
        public void handle(AlertMessage message) {
            Message2 m = message.getMessage();
            String error = AlertFieldIds.ERROR_TEXT.get(m);
            if (AlertFieldIds.SUCCESS.isPresent(m) && !AlertFieldIds.SUCCESS.isTrue(m) || StringUtils.isNotEmpty(error)) {
                onError(StringUtils.isNotEmpty(error) ? error : "request failed");
            } else {
                onResult(m);
            }
        }

        @Override
        public abstract void onError(String error);

        public abstract void onResult(Message2 message);
    }
}
