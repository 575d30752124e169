package utils;

/**
 * The outcome of a request: done with its result, or failed with the reason.
 */
public interface ResultCallback<T> {
    void done(T result);

    void fail(String errorMessage);
}
