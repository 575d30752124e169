package app.contracts;

import utils.StringVector;

/**
 * Hears the reply that RecordSplitter splits: the failure text, or the primary and secondary code
 * lists (null when the reply has none).
 */
public interface ManualTriggerStrategy {
    void onFailure(String error);

    void onResult(StringVector primary, StringVector secondary);
}
