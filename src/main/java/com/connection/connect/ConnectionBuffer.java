package com.connection.connect;

/**
 * Byte queue between the thread that reads the socket and the dispatcher thread. The reader
 * appends and notifies; the dispatcher, holding the buffer's monitor, takes all bytes
 * (bytes()/size()), clears it and parses outside the monitor while the reader keeps appending.
 *
 * <p>A thread that needs everything received so far to be dispatched sets notifyRequested and
 * waits on the buffer; the dispatcher notifies once it finds the buffer empty.
 */
public class ConnectionBuffer {

    public byte[] data;
    public int size;
    public boolean dispatching;
    public boolean notifyRequested;
    public boolean closed;

    public ConnectionBuffer() {
        this(4096);
    }

    public ConnectionBuffer(int capacity) {
        data = new byte[Math.max(16, capacity)];
    }

    /** The backing array; valid bytes are 0..size()-1. Read under the buffer's monitor. */
    public byte[] bytes() {
        return data;
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    /** Appends len bytes of src from off and wakes the waiting dispatcher. */
    public synchronized void append(byte[] src, int off, int len) {
        if (len <= 0) {
            return;
        }
        if (size + len > data.length) {
            byte[] grown = new byte[Math.max(data.length * 2, size + len)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        System.arraycopy(src, off, data, size, len);
        size += len;
        notifyAll();
    }

    public void setDispatching(boolean dispatching) {
        this.dispatching = dispatching;
    }

    public boolean isDispatching() {
        return dispatching;
    }

    public boolean isNotifyRequested() {
        return notifyRequested;
    }

    public void setNotifyRequested(boolean notifyRequested) {
        this.notifyRequested = notifyRequested;
    }

    /**
     * Waits (the caller holds the monitor) until bytes arrive or the buffer is closed. Returns
     * false when the buffer was closed or the thread interrupted, i.e. when the dispatcher has to
     * stop.
     */
    public boolean shouldWait() {
        if (closed) {
            return false;
        }
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return !closed;
    }

    /** Ends waiting: the dispatcher leaves its loop once the remaining bytes are taken. */
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    public synchronized boolean isClosed() {
        return closed;
    }
}
