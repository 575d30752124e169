package notifications;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import atws.app.TwsApp;

/**
 * Whether the user lets the app post notifications (the system setting of the app).
 */
public final class NotificationSettings {

    private static NotificationSettings s_instance;

    private final Context m_context;

    private NotificationSettings(Context context) {
        m_context = context.getApplicationContext();
    }

    public static synchronized NotificationSettings getInstance() {
        if (s_instance == null) {
            s_instance = new NotificationSettings(TwsApp.getInstance());
        }
        return s_instance;
    }

    /** Read each time: the user may change it in the system settings while the app runs. */
    public boolean isEnabled() {
        return NotificationManagerCompat.from(m_context).areNotificationsEnabled();
    }
}
