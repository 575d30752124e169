package columns;

import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.RowLayout;
import atws.shared.ui.table.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

/**
 * The columns chooser web app: the page edits the columns of one table layout (its id and type,
 * for one security type when given), and talks to the server through the COLUMN command.
 */
public class ColumnsChooserSubscription extends WebDrivenSubscription {

    public String layoutId;
    public String layoutType;
    public String secType;

    public ColumnsChooserSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setLayout(String layoutId, String layoutType) {
        this.layoutId = layoutId;
        this.layoutType = layoutType;
    }

    public void setSecType(String secType) {
        this.secType = secType;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.COLUMN;
    }

    /**
     * The handshake names the layout to edit: LAYOUT_ID, LAYOUT_TYPE and, when given, SEC_TYPE.
     */
    @Override
    public WebAppHandshake createHandshake() {
        return new WebAppHandshake(getVersion(), null) {
            @Override
            public void addPayload(JSONObject payload) throws JSONException {
                payload.put("LAYOUT_ID", layoutId);
                payload.put("LAYOUT_TYPE", layoutType);
                if (secType != null) {
                    payload.put("SEC_TYPE", secType);
                }
            }
        };
    }

    /** The app's own page of the chooser. */
    @Override
    public String getPageUrl() {
        return "columns.html";
    }

    /** The layout being edited, as its table reads it. */
    public RowLayout layout() {
        return ColumnLayouts.forTable(layoutId, layoutType);
    }

    /** The columns to choose from: the layout's, in their order, then its type's own that it lacks. */
    public List<TableColumn> choices() {
        RowLayout layout = layout();
        List<TableColumn> choices = new ArrayList<>(layout.getColumns());
        List<String> keys = new ArrayList<>();
        choices.forEach(c -> keys.add(c.getKey()));
        RowLayout defaults = layout.getLayoutType().createLayout(layoutId);
        for (TableColumn c : defaults.getColumns()) {
            if (!keys.contains(c.getKey())) {
                choices.add(c);
            }
        }
        return choices;
    }

    /**
     * The server took the handshake: the page gets the columns to choose from ("columns": id,
     * title and whether the layout shows it).
     */
    @Override
    public String preProcessReceivedData(JSONObject serverData) {
        if (!"HS".equals(serverData.optString("T"))) {
            return super.preProcessReceivedData(serverData);
        }
        try {
            JSONArray columns = new JSONArray();
            List<TableColumn> shown = layout().getColumns();
            for (TableColumn c : choices()) {
                columns.put(new JSONObject().put("id", c.getKey()).put("title", c.getHeaderText()).put("shown", shown.contains(c)));
            }
            return new JSONObject().put("action", "columns").put("data", new JSONObject().put("columns", columns)).toString();
        } catch (JSONException e) {
            logger().err(".preProcessReceivedData " + e.getMessage());
            return null;
        }
    }

    /**
     * The page's "save" (data {columns: the ids to show, in order}): the layout shows those
     * columns, the user's layouts are stored, and the chooser closes.
     */
    @Override
    public String preProcessCustomSentData(JSONObject data, String action) throws JSONException {
        if (!"save".equals(action)) {
            return super.preProcessCustomSentData(data, action);
        }
        JSONArray ids = data.getJSONObject("data").getJSONArray("columns");
        List<TableColumn> choices = choices();
        List<TableColumn> chosen = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            for (TableColumn c : choices) {
                if (c.getKey().equals(ids.getString(i))) {
                    chosen.add(c);
                }
            }
        }
        layout().setColumns(chosen);
        UserPersistentStorage storage = UserPersistentStorage.getCurrent();
        if (storage != null) {
            storage.saveLayouts();
        }
        onWebAppClose(null);
        return null;
    }

    @Override
    public String getSubscriptionName() {
        return "ColumnsChooserSubscription";
    }
}
