package ccpcloud;

import app.fix.FixMessage;
import app.logging.StringUtils;
import app.quote.QuotePersistentItem;
import app.xml.tags.AlertFieldIds;

import atws.shared.persistent.LocalWatchlist;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

/**
 * A request to the server's watchlist storage. The ACTION field says what is asked; each page
 * follows as ID, HASH, NAME, TIMESTAMP and DATA fields (the reply repeats this layout, one group
 * per page). DATA holds the page rows as JSON: {"I":[row, ...]}, a row being the JSON meta data of
 * its QuotePersistentItem. The message type is this client's own.
 */
public class WatchlistStorageMessage extends FixMessage {

    public static final String MESSAGE_TYPE = "WS";
    public static final String ROWS_KEY = "I";

    private final WatchlistStorageAction action;

    public WatchlistStorageMessage(WatchlistStorageAction action) {
        super(MESSAGE_TYPE);
        this.action = action;
        addNewId();
        addField(AlertFieldIds.ACTION.create(action.getId()));
    }

    public WatchlistStorageAction getAction() {
        return action;
    }

    // ---- requests

    /** First request of a device with no pages of its own: the server sends its default pages. */
    public static WatchlistStorageMessage createInitSetup() {
        return new WatchlistStorageMessage(WatchlistStorageAction.INIT_SETUP);
    }

    /** Lists the stored pages; the local pages go with their ids and hashes, so only changes return. */
    public static WatchlistStorageMessage createListWatchlist(List<LocalWatchlist> watchlists) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.LIST_WATCHLIST);
        for (LocalWatchlist watchlist : watchlists) {
            message.addPageKey(watchlist);
        }
        return message;
    }

    /** Stores pages that were kept on the device before they were stored on the server. */
    public static WatchlistStorageMessage createSaveOnUpgrade(List<LocalWatchlist> watchlists) {
        return createWithPages(WatchlistStorageAction.SAVE_ON_UPGRADE, watchlists);
    }

    public static WatchlistStorageMessage createSave(List<LocalWatchlist> watchlists) {
        return createWithPages(WatchlistStorageAction.SAVE, watchlists);
    }

    public static WatchlistStorageMessage createRemove(List<LocalWatchlist> watchlists) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.REMOVE);
        for (LocalWatchlist watchlist : watchlists) {
            message.addField(AlertFieldIds.ID.create(watchlist.getId()));
        }
        return message;
    }

    /** Reads one page once, without following its changes. */
    public static WatchlistStorageMessage createSnapshot(LocalWatchlist watchlist) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.SNAPSHOT);
        message.addPageKey(watchlist);
        return message;
    }

    /** Reads one page by its id; the reply updates the stored page. */
    public static WatchlistStorageMessage createForWatchlist(LocalWatchlist watchlist) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.GET);
        message.addPageKey(watchlist);
        return message;
    }

    /** Reads one page and follows its changes until it is unsubscribed. */
    public static WatchlistStorageMessage createGetAndSubscribe(LocalWatchlist watchlist) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.GET_AND_SUBSCRIBE);
        message.addPageKey(watchlist);
        return message;
    }

    /** Stops following the changes of a page read with get-and-subscribe. */
    public static WatchlistStorageMessage createUnsubscribe(LocalWatchlist watchlist) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(WatchlistStorageAction.UNSUBSCRIBE);
        message.addPageKey(watchlist);
        return message;
    }

    private static WatchlistStorageMessage createWithPages(WatchlistStorageAction action, List<LocalWatchlist> watchlists) {
        WatchlistStorageMessage message = new WatchlistStorageMessage(action);
        for (LocalWatchlist watchlist : watchlists) {
            message.addPageKey(watchlist);
            message.addField(AlertFieldIds.NAME.create(watchlist.getName()));
            message.addField(AlertFieldIds.DATA.create(rowsJson(watchlist)));
        }
        return message;
    }

    /** ID (when the page has one) and HASH of a page; a page new to the server has neither. */
    private void addPageKey(LocalWatchlist watchlist) {
        if (StringUtils.isNotEmpty(watchlist.getId())) {
            addField(AlertFieldIds.ID.create(watchlist.getId()));
        }
        if (StringUtils.isNotEmpty(watchlist.getHash())) {
            addField(AlertFieldIds.HASH.create(watchlist.getHash()));
        }
    }

    private static String rowsJson(LocalWatchlist watchlist) {
        JSONArray rows = new JSONArray();
        for (Object row : watchlist.getRows()) {
            String json = ((QuotePersistentItem) row).getJsonMetaData();
            try {
                rows.put(new JSONObject(json));
            } catch (JSONException e) {
                CommonUtils2.logError("WatchlistStorageMessage: bad row " + json);
            }
        }
        JSONObject data = new JSONObject();
        try {
            data.put(ROWS_KEY, rows);
        } catch (JSONException e) {
            CommonUtils2.logException(e);
        }
        return data.toString();
    }

    // ---- replies

    public static WatchlistStorageAction parseAction(String actionId) {
        for (WatchlistStorageAction action : WatchlistStorageAction.values()) {
            if (action.getId().equals(actionId)) {
                return action;
            }
        }
        return null;
    }

    /** The server reports a removed page by its id alone: no name comes with it. */
    public static boolean isDeleted(LocalWatchlist page) {
        return StringUtils.isNotEmpty(page.getId()) && StringUtils.isEmpty(page.getName());
    }

    /**
     * Whether a page read from the server may be edited by the user: the pages that the user saved
     * carry their save time, the server's own pages none.
     */
    public static boolean toTimestamp(long timestamp) {
        return timestamp > 0;
    }

    // ---- rows

    /** The row type of a row's JSON meta data; CONIDEX for text that is no JSON object. */
    public static WatchlistRowType parseRowType(String jsonMetaData) {
        if (StringUtils.isEmpty(jsonMetaData)) {
            return WatchlistRowType.CONIDEX;
        }
        try {
            return rowTypeFromJson(new JSONObject(jsonMetaData));
        } catch (JSONException e) {
            CommonUtils2.logError("WatchlistStorageMessage.parseRowType: " + jsonMetaData);
            return WatchlistRowType.CONIDEX;
        }
    }

    /** The first row type whose key the row has; CONIDEX when it has none of them. */
    public static WatchlistRowType rowTypeFromJson(JSONObject row) {
        for (Iterator it = row.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            for (WatchlistRowType type : WatchlistRowType.values()) {
                if (type.jsonParamName().equals(key)) {
                    return type;
                }
            }
        }
        return WatchlistRowType.CONIDEX;
    }

    /** The text kept for a hidden row (a header); null for a contract row. */
    public static String hiddenRowDescription(WatchlistRowType rowType, String jsonMetaData) {
        if (rowType == null || !rowType.isHidden() || StringUtils.isEmpty(jsonMetaData)) {
            return null;
        }
        try {
            return new JSONObject(jsonMetaData).optString(rowType.jsonParamName(), null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * What a watchlist storage request asks; the id travels in the ACTION field.
     */
    public enum WatchlistStorageAction {
        INIT_SETUP("I", true, true),
        LIST_WATCHLIST("L", true, true),
        SAVE_ON_UPGRADE("U", true, true),
        SAVE("S", false, true),
        REMOVE("R", false, false),
        SNAPSHOT("N", false, true),
        GET("G", false, true),
        GET_AND_SUBSCRIBE("B", false, true),
        UNSUBSCRIBE("X", false, false);

        private final String id;
        private final boolean initialList;
        private final boolean saveHash;

        WatchlistStorageAction(String id, boolean initialList, boolean saveHash) {
            this.id = id;
            this.initialList = initialList;
            this.saveHash = saveHash;
        }

        public String getId() {
            return id;
        }

        /** The replies of these actions bring the whole list of pages, as at start. */
        public boolean initialListAction() {
            return initialList;
        }

        /** The replies of these actions carry the server's page hashes, which are kept. */
        public boolean saveHashValue() {
            return saveHash;
        }
    }

    /**
     * Kinds of watchlist rows, told by the key that the row's JSON holds: a contract (its
     * conid@exchange), or a hidden header row that only shows its text.
     */
    public enum WatchlistRowType {
        CONIDEX("C", false),
        HEADER("H", true);

        private final String jsonParamName;
        private final boolean hidden;

        WatchlistRowType(String jsonParamName, boolean hidden) {
            this.jsonParamName = jsonParamName;
            this.hidden = hidden;
        }

        public String jsonParamName() {
            return jsonParamName;
        }

        public boolean isHidden() {
            return hidden;
        }

        /** The text a hidden row shows: its kept description, empty when there is none. */
        public String createDescription(String hiddenRowDescription) {
            return StringUtils.nullToEmpty(hiddenRowDescription);
        }
    }
}
