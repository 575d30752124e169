package config;

import java.util.List;

/**
 * Receives the configuration entries that were asked for, filled in by the reply; null when the
 * request failed.
 */
public interface ConfigCallback {
    void onResponse(List params);
}
