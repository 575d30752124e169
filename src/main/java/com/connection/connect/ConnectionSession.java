package com.connection.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The transport of one connection attempt (a socket in the app). Connection opens it, takes its
 * two streams and closes it on disconnect.
 */
public abstract class ConnectionSession {

    public abstract void open() throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract boolean isOpen();

    public abstract void close() throws IOException;

    /**
     * Drops the transport: closes it, logging instead of throwing, so the connection thread's
     * reader ends and the next attempt opens a new one.
     */
    public void reset() {
        try {
            close();
        } catch (IOException e) {
            utils.CommonUtils2.logErrorWithCause("ConnectionSession.reset: close failed " + e, e);
        }
    }
}
