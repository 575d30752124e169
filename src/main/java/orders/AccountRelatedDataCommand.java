/*
 * Turns one ACCOUNT_RELATED_DATA reply into an AccountRelatedData value for a callback. onMessage
 * reads the account id, a JSON payload, an annotation and the account type and title fields from
 * the alert, parses the JSON into AccountRelatedInfo and flattens its key list into an
 * insertion-ordered map, then hands all of it to callback.onSuccess. onError logs the text, passes
 * it to onFailure and sets sent. isDone becomes true once sent is set, or at once when there is no
 * callback; onMessage never sets sent.
 */
package orders;

import account.AccountAnnotateData;

import commands.BaseCommand;
import command.CommandHandler;
import app.commands.CommandListener;
import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import utils.JsonUtils;
import utils.PrefixedLogger2;

public final class AccountRelatedDataCommand extends BaseCommand implements CommandListener.Listener, CommandHandler {
    public final AccountRelatedDataCallback callback;
    public final PrefixedLogger2 logger;
    public boolean sent;

    @Override
    public String getName() {
        return "ACCOUNT_RELATED_DATA";
    }

    @Override
    public boolean isDone() {
        // True at once when there is no callback to notify; a success in onMessage leaves sent
        // false, so only an error ends the command this way.
        return this.sent || this.callback == null;
    }

    public AccountRelatedDataCommand(AccountRelatedDataCallback accountRelatedDataCallback) {
        this.callback = accountRelatedDataCallback;
        this.logger = new PrefixedLogger2("AccountRelatedDataCommand");
    }

    @Override
    public void onError(String errorMessage) {
        // A null error text becomes an empty string for both the log and the callback, so
        // onFailure is never given null.
        this.logger.error(errorMessage == null ? "" : errorMessage);
        AccountRelatedDataCallback callback = this.callback;
        if (callback != null) {
            callback.onFailure(errorMessage == null ? "" : errorMessage);
        }
        this.sent = true;
    }

    @Override
    public void onMessage(AlertMessage message) {
        if (message == null) {
            return;
        }
        String accountId = AlertFieldIds.ACCOUNT_ID.findValue(message.getFields());
        String json = AlertFieldIds.JSON_PAYLOAD.findValue(message.getFields());
        AccountRelatedInfo info;
        // Without a JSON payload there is no AccountRelatedInfo, so the map, cash flag, base
        // currency and settled cash handed on are all null.
        if (json != null) {
            info = JsonUtils.fromJson(json, AccountRelatedInfo.class);
        } else {
            info = null;
        }
        List list;
        Map map;
        if (info != null && (list = info.getKeys()) != null) {
            Iterable iterable = (Iterable) list;
            // The capacity follows the key count (10 when the size is unknown) through
            // mapCapacity, with a floor of 16; e.g. 30 keys give 41, while 3 keys give 16.
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable,
                    10)), 16);
            map = new LinkedHashMap<>(capacity);
            // Entries go in list order; a repeated key keeps its first position but takes the
            // later value.
            for (RelatedDataEntry entry : (Iterable<RelatedDataEntry>) iterable) {
                map.put(entry.getKey(), entry.getValue());
            }
        } else {
            map = null;
        }
        String annotation = AlertFieldIds.ANNOTATION.findValue(message.getFields());
        AccountAnnotateData annotateData = annotation != null ? AccountAnnotateData.parse(annotation, null) : null;
        AccountRelatedDataCallback callback = this.callback;
        if (callback != null) {
            // The account id and account type come straight from the alert fields, so they are
            // passed on even when the JSON is absent; the title field goes through
            // PortfolioChild.parseBoolean.
            callback.onSuccess(new AccountRelatedData(map, info != null ? info.isCashAccount() : null,
                    annotateData, AlertFieldIds.ACCOUNT_TYPE.findValue(message.getFields()),
                    app.xml.tags.PortfolioChild.parseBoolean(AlertFieldIds.ACCOUNT_TITLE.findValue(message.getFields())), accountId,
                    info != null ? info.getBaseCurrency() : null, info != null ? info.getBaseSettledCash() : null));
        }
    }
}
