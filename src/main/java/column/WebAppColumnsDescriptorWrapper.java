package column;

import android.view.Gravity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.contracts.SecurityType;
import utils.CommonUtils2;

/**
 * The columns the server describes for market data tables (columns.json). Each column has a text
 * id, optionally a number and a historical data (hmds) id, its names and description, its
 * alignment and width, the rules of how its values are shown, and the market data fields it is
 * made of (a FIX tag and the flag that subscribes it). Old column keys may name the column they
 * became. The file also lists the security types that have these columns.
 * <pre>
 * {"sec_types": ["STK", ...],
 *  "columns": [{"id": "LAST", "num": 31, "hmds_id": 7001, "name": "Last", "display_name": "Last",
 *               "alternative_names": ["L"], "description": "...", "align": "right", "width": "30",
 *               "display_rules": ["PRICE"], "legacy_ids": ["last"], "options": [{"type": "SLOW_SORTING"}],
 *               "fields": [{"fix_tag": 31, "mkt_data_flag": 31, "display_rules": ["PRICE_TICK"]}]}]}
 * </pre>
 * The loaded file replaces the previous one; until one is loaded there is no instance.
 */
public class WebAppColumnsDescriptorWrapper {

    /** How the values of a column or field are shown. */
    public enum DisplayRules {
        NEG_POS, PRICE, MARKET_DATA_TYPE, HALTED, SENSITIVE, IN_THE_MONEY, APPLY_ITALICS, COLOR_FORMATTED, IMAGE, PRICE_TICK;

        /** Rules the client does not know are left out. */
        public static List<DisplayRules> parse(JSONArray array) {
            List<DisplayRules> rules = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String name = array.optString(i);
                    for (DisplayRules rule : values()) {
                        if (rule.name().equals(name)) {
                            rules.add(rule);
                        }
                    }
                }
            }
            return rules;
        }
    }

    /** A market data field of a column. */
    public static class FieldDescriptor {
        public final int fixTag;
        public final int mktDataFlag;
        public final List<DisplayRules> displayRules;

        public FieldDescriptor(JSONObject json) {
            fixTag = json.optInt("fix_tag", -1);
            mktDataFlag = json.optInt("mkt_data_flag", -1);
            displayRules = DisplayRules.parse(json.optJSONArray("display_rules"));
        }

        public int fixTag() {
            return fixTag;
        }

        public int mktDataFlag() {
            return mktDataFlag;
        }

        public List<DisplayRules> displayRules() {
            return displayRules;
        }
    }

    /** One column. */
    public static class ColumnDescriptor {
        public final String id;
        public final Integer number;
        public final Integer hmdsId;
        public final String name;
        public final String displayName;
        public final List<String> alternativeNames;
        public final String description;
        public final String align;
        public final String width;
        public final List<DisplayRules> displayRules;
        public final List<String> legacyIds;
        public final List<WebColumnOptionData> options;
        public final List<FieldDescriptor> fields;

        public ColumnDescriptor(JSONObject json) throws JSONException {
            id = json.getString("id");
            number = json.has("num") ? json.getInt("num") : null;
            hmdsId = json.has("hmds_id") ? json.getInt("hmds_id") : null;
            name = json.optString("name", id);
            displayName = json.optString("display_name", name);
            alternativeNames = strings(json.optJSONArray("alternative_names"));
            description = json.has("description") ? json.getString("description") : null;
            align = json.optString("align", "left");
            width = json.has("width") ? json.getString("width") : null;
            displayRules = DisplayRules.parse(json.optJSONArray("display_rules"));
            legacyIds = strings(json.optJSONArray("legacy_ids"));
            options = WebColumnOptionData.parse(json.optJSONArray("options"));
            List<FieldDescriptor> list = new ArrayList<>();
            JSONArray array = json.optJSONArray("fields");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(new FieldDescriptor(array.getJSONObject(i)));
                }
            }
            fields = Collections.unmodifiableList(list);
        }

        public String id() {
            return id;
        }

        public Integer hmdsId() {
            return hmdsId;
        }

        public String getName() {
            return name;
        }

        public String displayName() {
            return displayName;
        }

        public List<String> alternativeNames() {
            return alternativeNames;
        }

        public String getDescription() {
            return description;
        }

        /** The Android gravity of the column's cells, vertically centred. */
        public int gravity() {
            int horizontal = "right".equals(align) ? Gravity.END : "center".equals(align) ? Gravity.CENTER_HORIZONTAL : Gravity.START;
            return horizontal | Gravity.CENTER_VERTICAL;
        }

        /** The width setting as the server wrote it, null for the default width. */
        public String columnWidthSetting() {
            return width;
        }

        public List<DisplayRules> displayRules() {
            return displayRules;
        }

        public FieldDescriptor[] fields() {
            return fields.toArray(new FieldDescriptor[0]);
        }

        public List<FieldDescriptor> fieldDescriptors() {
            return fields;
        }

        public List<WebColumnOptionData> getOptions() {
            return options;
        }

        /** The subscription flag of the column's first field, -1 without fields. */
        public int getFlag() {
            return fields.isEmpty() ? -1 : fields.get(0).mktDataFlag();
        }

        @Override
        public String toString() {
            return "ColumnDescriptor[" + id + "]";
        }
    }

    private static volatile WebAppColumnsDescriptorWrapper instance;

    public final Map<String, ColumnDescriptor> descriptors = new LinkedHashMap<>();
    public final Set<String> secTypes = new HashSet<>();

    public WebAppColumnsDescriptorWrapper(JSONObject json) throws JSONException {
        JSONArray columns = json.getJSONArray("columns");
        for (int i = 0; i < columns.length(); i++) {
            ColumnDescriptor column = new ColumnDescriptor(columns.getJSONObject(i));
            descriptors.put(column.id(), column);
        }
        secTypes.addAll(strings(json.optJSONArray("sec_types")));
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    /**
     * Reads the columns file; a file that cannot be read is logged and the columns loaded before
     * stay.
     */
    public static void load(String json) {
        try {
            instance = new WebAppColumnsDescriptorWrapper(new JSONObject(json));
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("columns descriptor cannot be read: " + e, e);
        }
    }

    public static WebAppColumnsDescriptorWrapper getInstance() {
        return instance;
    }

    public Map<String, ColumnDescriptor> getDescriptors() {
        return descriptors;
    }

    public static boolean containsId(String id) {
        return byId(id) != null;
    }

    public static ColumnDescriptor byId(String id) {
        WebAppColumnsDescriptorWrapper wrapper = instance;
        return wrapper != null && id != null ? wrapper.descriptors.get(id) : null;
    }

    public static ColumnDescriptor findById(String id) {
        return byId(id);
    }

    public static ColumnDescriptor byHmdsId(int hmdsId) {
        WebAppColumnsDescriptorWrapper wrapper = instance;
        if (wrapper != null) {
            for (ColumnDescriptor column : wrapper.descriptors.values()) {
                if (column.hmdsId() != null && column.hmdsId() == hmdsId) {
                    return column;
                }
            }
        }
        return null;
    }

    public static ColumnDescriptor findDescriptor(int hmdsId) {
        return byHmdsId(hmdsId);
    }

    /** The column of this number. */
    public static ColumnDescriptor getColumnDescriptor(int number) {
        WebAppColumnsDescriptorWrapper wrapper = instance;
        if (wrapper != null) {
            for (ColumnDescriptor column : wrapper.descriptors.values()) {
                if (column.number != null && column.number == number) {
                    return column;
                }
            }
        }
        return null;
    }

    public static boolean supportsSecType(String secType) {
        WebAppColumnsDescriptorWrapper wrapper = instance;
        return wrapper != null && secType != null && wrapper.secTypes.contains(secType);
    }

    public static boolean supportsColumns(SecurityType secType) {
        return secType != null && supportsSecType(secType.getCode());
    }

    public static boolean isSupported(SecurityType secType) {
        return supportsColumns(secType);
    }

    private FieldDescriptor fieldOf(ColumnDescriptor column, int fixTag) {
        for (FieldDescriptor field : column.fields) {
            if (field.fixTag() == fixTag) {
                return field;
            }
        }
        return null;
    }

    /** The name of the column one of whose fields has this FIX tag. */
    public String getColumnLabel(int fixTag) {
        for (ColumnDescriptor column : descriptors.values()) {
            if (fieldOf(column, fixTag) != null) {
                return column.getName();
            }
        }
        return null;
    }

    /** The name of the column one of whose fields is subscribed by this flag. */
    public String getColumnName(Integer mktDataFlag) {
        if (mktDataFlag != null) {
            for (ColumnDescriptor column : descriptors.values()) {
                for (FieldDescriptor field : column.fields) {
                    if (field.mktDataFlag() == mktDataFlag) {
                        return column.getName();
                    }
                }
            }
        }
        return null;
    }

    /** The subscription flag of the field with this FIX tag, null when no column has it. */
    public Integer getFlag(Integer fixTag) {
        if (fixTag != null) {
            for (ColumnDescriptor column : descriptors.values()) {
                FieldDescriptor field = fieldOf(column, fixTag);
                if (field != null) {
                    return field.mktDataFlag();
                }
            }
        }
        return null;
    }

    /** The id of the column an old column key became, null when none did. */
    public String mapLegacyId(String legacyId) {
        for (ColumnDescriptor column : descriptors.values()) {
            if (column.legacyIds.contains(legacyId)) {
                return column.id();
            }
        }
        return null;
    }
}
