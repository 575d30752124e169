package app.fyi.counter;

import app.fyi.config.FYIConfiguration;
import app.fyi.config.FYIConfigurationListener;

import feature.fyi.lib.model.FyiConfigType;

/**
 * The FYI notifications counter of the session (BaseClient.getFyiCounterInstance()): it reads the
 * FYI configuration from the server and tells the screens that follow one kind of notification
 * when its setting changes.
 */
public interface FyiCounter {

    /**
     * Told about the setting of one kind of FYI notification.
     */
    interface FeatureListener {
        void accept(FYIConfiguration configuration);

        void onConfigTypeChanged(FyiConfigType type);
    }

    /**
     * Asks the server for the whole FYI configuration.
     */
    void requestConfiguration(FYIConfigurationListener listener);

    /**
     * Follows the setting of the notifications of the given type code (for example "TP").
     */
    void registerListener(String configTypeCode, FeatureListener listener);
}
