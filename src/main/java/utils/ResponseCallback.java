package utils;

/**
 * The answer of a REST request: the parsed result, or why it failed.
 */
public interface ResponseCallback<T> {
    void onSuccess(T result);

    void onFail(String reason);
}
