package disclaimer;

import java.util.Map;

/**
 * Receives the disclaimer texts that the server sent, by key; null when the request failed.
 */
public interface DisclaimerCallback {
    void onResult(Map<String, String> map);
}
