package atws.shared.app;

import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.SharedPersistentStorage;

import config.urls.ConfigListener;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import utils.CommonUtils2;

/**
 * Keeps the configuration URLs of the app (sign-up, help, maintenance pages, connection settings)
 * up to date: they are fetched from the URL service and stored with the shared storage.
 */
public class MiscUrlsProcessor {
    private static final long REFRESH_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);

    /** Whether an exchange's connection may use SSL, as stored per exchange. */
    public enum SslStatus {
        ENABLED,
        DISABLED,
        UNKNOWN;

        public boolean isEnabled() {
            return this == ENABLED;
        }

        /** Reads back the text that toString stored; anything else is UNKNOWN. */
        public static SslStatus fromString(String text) {
            for (SslStatus status : values()) {
                if (status.name().equals(text)) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Fetches the URLs (only those of the alias when one is given) unless they were fetched less
     * than a day ago; force fetches them anyway. onDone runs once the request has finished.
     */
    public static void checkConmanSslWithSignUp(String alias, boolean force, final Runnable onDone) {
        long age = System.currentTimeMillis() - ConfigStorage.instance.getMiscUrlsUpdateTime();
        if (!force && age < REFRESH_INTERVAL_MS) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        ConfigListener listener = new ConfigListener() {
            @Override
            public void onUrlsReceived(Map<String, String> urls) {
                SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
                if (storage != null) {
                    storage.saveMiscUrls(urls);
                } else {
                    CommonUtils2.logWarning("MiscUrlsProcessor: storage is not ready, " + urls.size() + " urls dropped");
                }
            }

            @Override
            public void onSuccess() {
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onFailure() {
                if (onDone != null) {
                    onDone.run();
                }
            }
        };
        if (alias != null) {
            MiscUrlsApi.updateMiscUrls(listener, alias);
        } else {
            MiscUrlsApi.updateMiscUrls(listener);
        }
    }
}
