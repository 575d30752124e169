package session;

import atws.shared.persistent.UserPersistentStorage;

/**
 * The user's notification choices, kept in the user's stored settings.
 */
public class UserNotificationSettings {

    /** True when the user chose to hide bulletins; false while no user's settings are loaded. */
    public boolean hideBulletins() {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        return storage != null && storage.store.getBoolean("HIDE_BULLETINS", false);
    }
}
