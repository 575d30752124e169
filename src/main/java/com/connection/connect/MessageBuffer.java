package com.connection.connect;

/**
 * The dispatcher's view of the connection queue as the push dispatcher reads it: getData(),
 * waitForData() and the notify-pending flag are the same operations as ConnectionBuffer's
 * bytes(), shouldWait() and notify-requested flag.
 */
public class MessageBuffer extends ConnectionBuffer {

    public byte[] getData() {
        return bytes();
    }

    public boolean waitForData() {
        return shouldWait();
    }

    public boolean isNotifyPending() {
        return isNotifyRequested();
    }

    public void setNotifyPending(boolean pending) {
        setNotifyRequested(pending);
    }
}
