package contracts;

import org.json.JSONObject;

/**
 * One contract that an order preview offers to trade instead (an event contract of the same
 * event), known by its key (conidex).
 */
public class ContractOption {

    private final String key;

    public ContractOption(String key) {
        this.key = key;
    }

    /** From {"key": ...}; null for no object or no key. */
    public static ContractOption fromJson(JSONObject json) {
        String key = json != null ? json.optString("key", null) : null;
        return key != null ? new ContractOption(key) : null;
    }

    public String getKey() {
        return key;
    }
}
