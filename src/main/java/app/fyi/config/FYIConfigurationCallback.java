package app.fyi.config;

import java.util.List;

import feature.listeners.MessageListener;

/**
 * Told the FYI configurations the server answered with (a list of FYIConfiguration), or its error
 * message or code.
 */
public interface FYIConfigurationCallback extends MessageListener {

    void onConfigurations(int code, List configurations);
}
