package utils;

import atws.shared.util.ObjectCallback;

/**
 * A result (onResult) or an error text. The error arrives as onError2 or onError, the same call
 * under two names: an implementation overrides the one it uses (at least one of them).
 */
public interface StringCallback extends ObjectCallback {
    default void onError2(String errorCode) {
        onError(errorCode);
    }

    default void onError(String error) {
        onError2(error);
    }
}
