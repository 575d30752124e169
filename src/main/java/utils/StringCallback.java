package utils;

import atws.shared.util.ObjectCallback;

/**
 * A result or an error text. The result arrives as onResult or onSuccess, the error as onError2,
 * onError or onFailure: each group is one call under several names, so an implementation
 * overrides the one name it uses (at least one of each group) and a call under any name reaches it.
 */
public interface StringCallback extends ObjectCallback {
    @Override
    default void onResult(Object result) {
        onSuccess(result);
    }

    default void onSuccess(Object result) {
        onResult(result);
    }

    default void onError2(String errorCode) {
        onError(errorCode);
    }

    default void onError(String error) {
        onFailure(error);
    }

    default void onFailure(String error) {
        onError2(error);
    }
}
