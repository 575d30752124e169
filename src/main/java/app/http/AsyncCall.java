/*
 * Contract for a call that is started asynchronously with a completion callback and can be
 * cancelled.
 */
package app.http;

public interface AsyncCall extends Cloneable {
    void enqueue(CallCallback callback);

    void cancel();
}
