/*
 * Wraps one private SharedPreferences file behind typed getters and setters. Every read takes the
 * whole map from getAll() and checks the stored object's type, so the boolean, int and long
 * getters also accept a stored String; anything else gives the default. Each write applies its own
 * editor and then calls onValueChanged, which subclasses can override. copyFrom instead gathers
 * all writes in one editor and notifies only after that editor is applied.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A persistent key-value store: a SharedPreferences file of the app (its name is the file name
 * under shared_prefs). Values keep their type; a getter of another type, or of a missing key,
 * gives the default.
 */
public class BaseStorage {

    public static final String DEFAULT_NAME = "atws.app.config";

    private final SharedPreferences m_prefs;
    private final String m_name;

    public BaseStorage(Context context) {
        this(DEFAULT_NAME, context);
    }

    public BaseStorage(String name, Context context) {
        m_name = name;
        // The application context is used so the store keeps no reference to a short-lived context
        // the caller passed in.
        m_prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getName() {
        return m_name;
    }

    public boolean contains(String key) {
        return m_prefs.contains(key);
    }

    public boolean containsKey(String key) {
        return contains(key);
    }

    /** Stored and not an empty text. */
    public boolean isSet(String key) {
        // A stored "" counts as unset; a value of any other type counts as set whenever the key is
        // present.
        Object v = m_prefs.getAll().get(key);
        return v != null && !"".equals(v);
    }

    public boolean hasValue(String key) {
        return isSet(key);
    }

    public boolean isEmpty() {
        return m_prefs.getAll().isEmpty();
    }

    public List<String> keys() {
        return new ArrayList<>(m_prefs.getAll().keySet());
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        Object v = m_prefs.getAll().get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            // A stored String never falls back to def: "TRUE" and "1" give true, while "yes" or
            // "0" give false.
            return "true".equalsIgnoreCase((String) v) || "1".equals(v);
        }
        return def;
    }

    public boolean getFlag(String key) {
        return getBoolean(key, false);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        Object v = m_prefs.getAll().get(key);
        // Number covers stored Integer, Long and Float, and intValue narrows them: a float 2.9
        // reads as 2, and a long 4294967297 reads as 1.
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                // The text is trimmed first, so " 42 " reads as 42, while "4.2" throws and gives
                // def.
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /** An int that has never been written reads as -1. */
    public int readInt(String key) {
        return getInt(key, -1);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long def) {
        Object v = m_prefs.getAll().get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public long readLong(String key) {
        return getLong(key, -1L);
    }

    public float getFloat(String key, float def) {
        Object v = m_prefs.getAll().get(key);
        // Only numbers convert here; a stored String gives def, unlike getInt and getLong.
        return v instanceof Number ? ((Number) v).floatValue() : def;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        Object v = m_prefs.getAll().get(key);
        // Any stored type is turned into text, so an int 5 reads as "5"; def is returned only when
        // the key is absent.
        return v == null ? def : v.toString();
    }

    public String getStringOr(String key, String def) {
        return getString(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates the in-memory map at once and writes the file in the background, so a
        // listener called next already reads the new value.
        m_prefs.edit().putBoolean(key, value).apply();
        onValueChanged(key);
    }

    /** A null value removes the key. */
    public void putBoolean(String key, Boolean value) {
        if (value == null) {
            // remove also calls onValueChanged, so clearing through a null value notifies
            // listeners like a write does.
            remove(key);
        } else {
            putBoolean(key, value.booleanValue());
        }
    }

    public void putInt(String key, int value) {
        m_prefs.edit().putInt(key, value).apply();
        onValueChanged(key);
    }

    public void putLong(String key, long value) {
        m_prefs.edit().putLong(key, value).apply();
        onValueChanged(key);
    }

    public void putFloat(String key, float value) {
        m_prefs.edit().putFloat(key, value).apply();
        onValueChanged(key);
    }

    /** A null value removes the key. */
    public void putString(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            m_prefs.edit().putString(key, value).apply();
            onValueChanged(key);
        }
    }

    /** Removes every value of this store. */
    public void clear() {
        // keys() returns a copy, so removing while iterating is allowed. Each key gets its own
        // editor and its own notification, and an empty store does nothing.
        for (String key : keys()) {
            remove(key);
        }
    }

    public void remove(String key) {
        m_prefs.edit().remove(key).apply();
        onValueChanged(key);
    }

    /** Called after a value was written or removed. */
    protected void onValueChanged(String key) {
    }

    /**
     * Copies the values of the other store into this one, those whose key the filter accepts (all
     * when no filter is given).
     */
    public void copyFrom(BaseStorage source, Predicate<String> filter) {
        // One editor for all keys, so the copied values are applied together in a single apply.
        SharedPreferences.Editor editor = m_prefs.edit();
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, ?> e : source.m_prefs.getAll().entrySet()) {
            if (filter != null && !filter.test(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            changed.add(e.getKey());
            if (v instanceof Boolean) {
                editor.putBoolean(e.getKey(), (Boolean) v);
            } else if (v instanceof Integer) {
                editor.putInt(e.getKey(), (Integer) v);
            } else if (v instanceof Long) {
                editor.putLong(e.getKey(), (Long) v);
            } else if (v instanceof Float) {
                editor.putFloat(e.getKey(), (Float) v);
            } else if (v != null) {
                // Any other value type, such as a string set, is stored as its toString text.
                editor.putString(e.getKey(), v.toString());
            }
        }
        editor.apply();
        // Listeners are called only after apply, so each of them sees all the copied values, not
        // just part of them.
        for (String key : changed) {
            onValueChanged(key);
        }
    }
}
