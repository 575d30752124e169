/*
 * Single no-argument hook, onComplete, for signalling that something has finished.
 */
package app.trades;

public interface CompletionCallback {
    public void onComplete();
}
