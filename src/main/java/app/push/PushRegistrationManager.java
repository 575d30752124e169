package app.push;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import app.gcm.GcmRegistrationProcessor;
import app.gcm.GcmRegistrationService;
import app.nav.AppFacade;

import atws.shared.persistent.ConfigStorage;

import utils.CommonUtils2;

/**
 * Registers the app for push messages: gets the messaging token through GcmRegistrationService,
 * keeps it where the push accessor reads it ("GcmRegistrationId") and records the registration
 * in the configuration, then tells the listener.
 */
public class PushRegistrationManager {

    private static final PushRegistrationManager INSTANCE = new PushRegistrationManager();

    /** The outcome of a registration. */
    public interface RegistrationListener {
        void onSuccess(RegistrationResult result);

        void onError(String message);
    }

    /** The token a registration got, and whether it is a new one. */
    public static class RegistrationResult {
        private final String m_token;
        private final boolean m_newToken;

        public RegistrationResult(String token, boolean newToken) {
            m_token = token;
            m_newToken = newToken;
        }

        public String getToken() {
            return m_token;
        }

        public boolean isNewToken() {
            return m_newToken;
        }
    }

    public static PushRegistrationManager getInstance() {
        return INSTANCE;
    }

    /** Google Play services, which carry the push messages, are usable on this device. */
    public static boolean isPlayServicesAvailable() {
        return GcmRegistrationService.checkPlayServices();
    }

    /** Push messages can reach the user: Play services are there and notifications are on. */
    public static boolean isPushAllowed() {
        Context context = AppFacade.getPlatformAccess().getContext();
        return GcmRegistrationService.getAvailability().available() && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void register(final RegistrationListener listener) {
        GcmRegistrationService.register(new GcmRegistrationProcessor() {
            @Override
            public void onRegistered(String token, boolean reportTokenChange) {
                Context context = AppFacade.getPlatformAccess().getContext();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GcmRegistrationId", token).apply();
                ConfigStorage.instance.setGcmToRaltara(System.currentTimeMillis());
                CommonUtils2.logWithFlag("PushRegistrationManager: registered, new token=" + reportTokenChange, true);
                listener.onSuccess(new RegistrationResult(token, reportTokenChange));
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }

            @Override
            public String toString() {
                return "PushRegistrationManager";
            }
        });
    }
}
