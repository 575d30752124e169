package activation;

import AlvoVik.KeyCallbackError;

/**
 * The reply of a key-service request that returns only whether it was done.
 */
public interface PushCallback {
    void success(boolean result);

    void failure(KeyCallbackError error);
}
