package config.urls;

import java.util.Map;

/**
 * Receives the result of a configuration-URL request: the URLs by key, then success, or failure.
 */
public interface ConfigListener {

    void onUrlsReceived(Map<String, String> urls);

    void onSuccess();

    void onFailure();
}
