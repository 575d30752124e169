/*
 * Keeps intro descriptor state as JSON records keyed by their "ID" string. It converts between
 * that map, persisted text and live descriptors. deserialize replaces the map from text,
 * applyRecords copies matching records onto descriptors, captureRecords rebuilds the map from
 * descriptors, and serialize writes the map out under a RECORDS array. The writers synchronize on
 * the map itself, while applyRecords reads through the concurrent map without taking that lock.
 */
package app.intro;

import atws.shared.intro.IntroDescriptor;
import text.StringHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import storage.Persistable;
import storage.TextDeserializable;
import utils.PrefixedLogger2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IntroStorage implements TextDeserializable, Persistable {

    public static final PrefixedLogger2 log = new PrefixedLogger2("IntroStorage");

    private final static String RECORDS = "RECORDS";

    public final Map<String, JSONObject> records = new ConcurrentHashMap<>();

    @Override
    public String serialize() {
        // Starting from parseJson(null) always gives a root with an empty RECORDS array, so the
        // optJSONArray below returns an array, not null.
        JSONObject root = parseJson(null);
        synchronized (records) {
            JSONArray loadedRecords = root.optJSONArray(RECORDS);
            for (JSONObject record : records.values()) {
                loadedRecords.put(record);
            }
        }
        return root.toString();
    }

    public final JSONObject parseJson(String text) {
        // Blank input builds an empty root without logging. Only non-blank text that fails to
        // parse or lacks RECORDS is logged.
        boolean isBlank = StringHelper.isEmpty(text);
        JSONObject root;
        try {
            root = isBlank ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            if (!isBlank) {
                log.error("Failed to parse JSON!", e);
            }
            root = new JSONObject();
        }
        try {
            // This call is only a probe: a missing or non-array RECORDS throws, and the catch
            // installs an empty array.
            root.getJSONArray(RECORDS);
        } catch (JSONException e) {
            if (!isBlank) {
                log.error("Failed to parse JSON " + RECORDS + "!", e);
            }
            try {
                root.put(RECORDS, new JSONArray());
            } catch (JSONException ex) {
                // Failed to put empty array. It should not happen
            }
        }
        return root;
    }

    @Override
    public void deserialize(String text) {
        synchronized (records) {
            // Clearing first means that empty text leaves no records at all.
            records.clear();
            if (StringHelper.isEmpty(text)) {
                return;
            }
            JSONObject root = parseJson(text);
            JSONArray loadedRecords = root.optJSONArray(RECORDS);
            for (int i = 0; i < loadedRecords.length(); ++i) {
                try {
                    JSONObject record = loadedRecords.getJSONObject(i);
                    // A record without a string "ID" is logged and skipped while the rest still
                    // load. A later record with an ID already seen replaces the earlier one.
                    records.put(record.getString("ID"), record);
                } catch (JSONException e) {
                    log.error("Record decode failed!", e);
                }
            }
        }
    }

    public void applyRecords(List<IntroDescriptor> out) {
        for (IntroDescriptor d : out) {
            // A descriptor with no stored record keeps its current state.
            JSONObject record = records.get(d.getId());
            if (record != null) {
                try {
                    d.readFrom(record);
                } catch (JSONException e) {
                    log.error("Failed to load descriptor JSON!", e);
                }
            }
        }
    }

    public void captureRecords(List<IntroDescriptor> out) {
        synchronized (records) {
            records.clear();
            for (IntroDescriptor rec : out) {
                try {
                    JSONObject jo = rec.toJson();
                    // A descriptor whose toJson returns null is left out of the rebuilt map.
                    if (jo != null) {
                        records.put(jo.getString("ID"), jo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
