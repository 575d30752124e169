/*
 * Stores chain settings per underlying as a two-level map under one preference key. The outer
 * StringMapStorage maps an underlying to the serialized text of an inner map that uses the NESTED
 * default. load fills the outer map only when chain settings are allowed. getUnderlyingSettings
 * decodes one inner map; saveUnderlyingSettings re-encodes one and writes the whole outer map
 * back.
 */
package atws.shared.persistent;

import control.Control;

import java.util.Map;

import app.logging.StringUtils;

public class ChainSettingsStorage {
    private static final String KEY = "chain_settings_by_underlying";
    public final StringMapStorage settings = new StringMapStorage();

    /**
     * A missing underlying becomes an empty text through nullToEmpty before it is decoded.
     */
    public Map getUnderlyingSettings(String underlying) {
        Map map = settings.toMap();
        StringMapStorage result = new StringMapStorage(persistence.StorageDefaults.NESTED);
        result.deserialize(
            StringUtils.nullToEmpty(
                (String) map.get(underlying)
            )
        );
        return result.toMap();
    }

    public void load(BaseStorage store) {
        Control control = Control.getInstance();
        if (control.getAuthStore().isChainSettingsAllowed()) {
            String text = store.getString(KEY, "");
            settings.deserialize(text);
        }
    }

    /**
     * Edits a copy from toMap and puts it back with fromMap before writing, so the settings of
     * other underlyings are kept.
     */
    public void saveUnderlyingSettings(BaseStorage store, String underlyingConid, Map data) {
        Map map = settings.toMap();
        StringMapStorage result = new StringMapStorage(persistence.StorageDefaults.NESTED);
        result.fromMap(data);
        map.put(underlyingConid, result.serialize());
        settings.fromMap(map);
        store.putString(KEY, settings.serialize());
    }
}
