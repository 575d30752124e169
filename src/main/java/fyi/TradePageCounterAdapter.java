package fyi;

import app.fyi.config.FYIConfiguration;
import app.fyi.config.FYIConfigurationCallback;
import app.fyi.counter.FyiCounter;

import atws.shared.intro.FyiIntroManager;
import atws.shared.persistent.UserPersistentStorage;

import feature.fyi.lib.model.FyiConfigType;
import feature.listeners.MessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The FYI service client of the session (BaseClient.getFyiCounterInstance()): the settings side of
 * AFyiCounter, with the ways the screens follow one kind of notification (trade push "TP"...) and
 * turn it on or off.
 */
public class TradePageCounterAdapter extends AFyiCounter {

    private FyiIntroManager m_introManager;

    /**
     * Told the user's setting of one kind of notification (an FYIConfiguration), and the kind
     * itself when the server describes it.
     */
    public interface FeatureListener {
        void accept(Object configuration);

        void onConfigType(FyiConfigType type);
    }

    /**
     * The same, for the trade launchpad.
     */
    public interface Listener {
        void accept(FYIConfiguration configuration);

        void onConfigTypeReceived(FyiConfigType type);
    }

    public void addFeatureListener(String typeCode, final FeatureListener listener) {
        registerListener(typeCode, new FyiCounter.FeatureListener() {
            @Override
            public void accept(FYIConfiguration configuration) {
                listener.accept(configuration);
            }

            @Override
            public void onConfigTypeChanged(FyiConfigType type) {
                listener.onConfigType(type);
            }
        });
    }

    public void subscribe(String typeCode, final Listener listener) {
        registerListener(typeCode, new FyiCounter.FeatureListener() {
            @Override
            public void accept(FYIConfiguration configuration) {
                listener.accept(configuration);
            }

            @Override
            public void onConfigTypeChanged(FyiConfigType type) {
                listener.onConfigTypeReceived(type);
            }
        });
    }

    /**
     * Delivers the kinds of notifications the server offers as settings search entries
     * (FyiSettingItem); null items when the request failed.
     */
    public void requestItems(final ItemsCallback callback) {
        requestAllConfiguration(new FYIConfigurationCallback() {
            @Override
            public void onConfigurations(int code, List configurations) {
                List<FyiSettingItem> items = new ArrayList<>();
                for (Object config : configurations) {
                    items.add(new FyiSettingItem(((FYIConfiguration) config).getType()));
                }
                callback.onItems(code, items);
            }

            @Override
            public void onMessage(String message) {
                callback.logger.warning(".requestItems failed: " + message);
                callback.onItems(-1, null);
            }

            @Override
            public void onCode(int code) {
            }
        });
    }

    public void loadSettings(String typeCode, Consumer<FYIConfiguration> consumer) {
        loadConfig(typeCode, consumer);
    }

    /**
     * Turns the notifications of the type on or off; the consumer then gets the user's setting as
     * the server holds it (null when the change or the read failed).
     */
    public void updateSetting(final String typeCode, final boolean enabled, final Consumer<FYIConfiguration> consumer) {
        final FYIConfiguration known = activeConfigs.get(typeCode);
        FyiConfigType type = known != null ? known.getType() : new FyiConfigType(typeCode, typeCode, null);
        FYIConfiguration changed = new FYIConfiguration(type, enabled);
        if (known != null) {
            changed.getProperties().putAll(known.getProperties());
        }
        saveConfigurations(Collections.singletonList(changed), new MessageListener() {
            @Override
            public void onMessage(String message) {
                logger.warning(".updateSetting(" + typeCode + ") failed: " + message);
                consumer.accept(null);
            }

            @Override
            public void onCode(int code) {
                loadConfig(typeCode, consumer);
            }
        });
    }

    /** The number of unread notifications of the user whose settings are loaded; 0 while none are. */
    public int getFyiState() {
        FyiIntroManager introManager = getIntroManager();
        return introManager != null ? introManager.getCount() : 0;
    }

    /**
     * The FYI intros and stored notifications of the user whose settings are loaded, made anew when
     * another user's settings are; null while none are loaded.
     */
    public synchronized FyiIntroManager getIntroManager() {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage == null) {
            return null;
        }
        if (m_introManager == null || m_introManager.storage != storage) {
            m_introManager = new FyiIntroManager();
        }
        return m_introManager;
    }
}
