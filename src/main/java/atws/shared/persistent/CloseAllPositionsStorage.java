/*
 * Keeps close-all-positions data as a string map under "close_all_positions_data" in a preference
 * store that each subclass supplies. Each read decodes the stored text again into the storage
 * field, and each write replaces the field's contents and stores the encoded text. resetStorage
 * clears the shared storage and the user's persistent settings.
 */
package atws.shared.persistent;

import java.util.Map;

import app.logging.StringUtils;

import userstate.UserState;

public abstract class CloseAllPositionsStorage {
    public final DefaultStringMapStorage storage = new DefaultStringMapStorage();

    /**
     * User settings are touched only when they exist. UserState gets a single-space update only if
     * a value was stored, and save runs last so the saved settings are the cleared, disabled ones.
     */
    public static void resetStorage() {
        SharedPersistentStorage.getInstance().clearAllStorage();
        PersistentSettings settings = UserPersistentStorage.getSettings();
        if (settings != null) {
            if (StringUtils.isNotEmpty(settings.getStoredValue())) {
                UserState.update(" ");
            }
            settings.clearEntries();
            settings.setEnabled(false);
            settings.save();
        }
    }

    public abstract BaseStorage getPreferenceStore();

    /**
     * toMap returns a new map each call, so edits reach the store only through
     * setCloseAllPositionsData.
     */
    public Map getCloseAllPositionsData() {
        storage.deserialize(
            getPreferenceStore().getString("close_all_positions_data", "")
        );
        return storage.toMap();
    }

    public void setCloseAllPositionsData(Map data) {
        storage.fromMap(data);
        getPreferenceStore().putString("close_all_positions_data", storage.serialize());
    }
}
