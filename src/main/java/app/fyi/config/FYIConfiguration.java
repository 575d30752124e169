package app.fyi.config;

import java.util.LinkedHashMap;
import java.util.Map;

import feature.fyi.lib.model.FyiConfigType;

/**
 * The setting of one kind of FYI notification (a trade push, a market alert...): whether it is on,
 * whether the user may change it, its title and the bounds of its properties (thresholds and
 * levels).
 */
public class FYIConfiguration {

    private final FyiConfigType type;
    private boolean enabled;
    private final boolean defaultEnabled;
    private final boolean editable;
    private final String title;
    private final Map<FYIPropertyType, FYIPropertyBounds> properties = new LinkedHashMap<>();

    public FYIConfiguration(FyiConfigType type, boolean enabled) {
        this(type, enabled, true, null);
    }

    public FYIConfiguration(FyiConfigType type, boolean enabled, boolean editable, String title) {
        this.type = type;
        this.enabled = enabled;
        this.defaultEnabled = enabled;
        this.editable = editable;
        this.title = title;
    }

    public FyiConfigType getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The state the setting had when it was read from the server.
     */
    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The bounds of each property; callers add to the map to build a configuration to send.
     */
    public Map<FYIPropertyType, FYIPropertyBounds> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "FYIConfiguration[type=" + type + ", enabled=" + enabled + ", properties=" + properties + "]";
    }
}
