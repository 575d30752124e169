package push;

import androidx.core.app.NotificationManagerCompat;

import atws.app.TwsApp;

/**
 * The user's choice about push notifications of the app.
 */
public class PushSettings {
    private static final PushSettings s_instance = new PushSettings();

    public static PushSettings getInstance() {
        return s_instance;
    }

    /** Notifications of the app are allowed on this device. */
    public boolean isEnabled() {
        return NotificationManagerCompat.from(TwsApp.getInstance()).areNotificationsEnabled();
    }
}
