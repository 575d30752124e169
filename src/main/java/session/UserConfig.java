package session;

/**
 * The settings of the user of a session that the screens read through it.
 */
public class UserConfig {

    private final UserNotificationSettings m_notificationSettings = new UserNotificationSettings();

    public UserNotificationSettings notificationSettings() {
        return m_notificationSettings;
    }
}
