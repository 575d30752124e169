package com.connection.connect;

/**
 * The queue a Connection hands to its dispatcher: bytes read from the socket wait here until the
 * dispatcher takes them. Besides the buffer operations it lets a sender wait until everything
 * received has been dispatched (used before a logout is flushed).
 */
public class AccountRelatedDataSubscription extends MessageBuffer {

    /**
     * Waits at most timeoutMs until the dispatcher has emptied the queue. Returns true when it
     * was emptied (or was empty and idle), false on timeout or interrupt.
     */
    public synchronized boolean awaitDispatched(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (size() > 0 || isDispatching()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || isClosed()) {
                return false;
            }
            setNotifyRequested(true);
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
