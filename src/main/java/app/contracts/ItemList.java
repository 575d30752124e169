/*
 * Parses the JSON payload of an alert message into a list of named items. Each item has an
 * optional value and an optional style tag, which the isPlain, isBold, isList and isWarn methods
 * test.
 */
package app.contracts;

import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList {

    /**
     * Stored as passed in; the list is not copied.
     */
    public final List<Item> m_items;

    public ItemList(final List<Item> items) {
        m_items = items;
    }

    public List<Item> getItems() {
        return m_items;
    }

    /**
     * Reads the PAYLOAD field of the body as a JSON object and walks its "data" array, so
     * {"data":[{"N":"Fee","V":"1.00"}]} yields one plain item named Fee. A missing "data" array or
     * an entry without "N" throws JSONException, and no partial list is returned.
     */
    public static ItemList parse(AlertMessage message) throws JSONException {
        String json = AlertFieldIds.PAYLOAD.getValue(message.getBody());
        JSONArray data = new JSONObject(json).getJSONArray("data");
        List<Item> items = new ArrayList<>(data.length());
        for(int i=0; i<data.length(); ++i) {
            items.add(new Item(data.getJSONObject(i)));
        }
        return new ItemList(items);
    }

    public static class Item {
        public final String name;
        public final String value;
        public final String style;

        public Item(JSONObject data) throws JSONException {
            name = data.getString("N");
            // Absent "V" or "S" keys leave the field null, and a null style makes isPlain true.
            value = (data.has("V")) ? data.getString("V") : null;
            style = (data.has("S")) ? data.getString("S") : null;
        }

        public boolean isPlain() {
            return style == null;
        }

        public boolean isBold() {
            return "bold".equals(style);
        }

        public boolean isList() {
            return "list".equals(style);
        }

        public boolean isWarn() {
            return "warn".equals(style);
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
