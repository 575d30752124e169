/*
 * Signals that a loader finished or failed. The loaded data is read from the loader itself.
 */
package app.optionchain;

public interface LoadCallback {
    void onSuccess();
    void onError(String message);
}
