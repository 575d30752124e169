package activation;

import AlvoVik.KeyCallbackError;

/**
 * The end of an activation: the device key is registered with the key service, or an error.
 */
public interface ActivationCallback {
    void onSuccess();

    void onError(KeyCallbackError error);
}
