/*
 * Socket transport of a connection: a concrete subclass is built by the factory registered through
 * setFactory, and create() uses it. open() calls the subclass's connect(), which must store the
 * connected socket with setSocket before the streams can be used. The stream getters, isOpen and
 * close each read the shared volatile socket once into a local, and close() clears the field
 * before closing the socket.
 */
package app.heartbeat;

import com.connection.connect.ConnectionInfo;
import com.connection.connect.ConnectionSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.function.Function;

import utils.CommonUtils2;

/**
 * Socket transport of a connection. The platform registers the concrete wrapper through
 * setFactory (SocketConnectionWrapper.register); create() uses it.
 */
public abstract class ConnectionWrapperBase extends ConnectionSession {

    /**
     * Shared by every connection; create() throws until setFactory has stored one.
     */
    public static Function<ConnectionInfo, ? extends ConnectionWrapperBase> factory;

    public final ConnectionInfo connectionInfo;
    /**
     * Volatile so that a socket stored by connect() or cleared by close() on one thread is seen by
     * readers on another.
     */
    public volatile Socket socket;

    public ConnectionWrapperBase(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public static void setFactory(Function<ConnectionInfo, ? extends ConnectionWrapperBase> newFactory) {
        factory = newFactory;
    }

    /**
     * A new wrapper for the info, made by the registered factory.
     */
    public static ConnectionWrapperBase create(ConnectionInfo info) {
        // Read once, so a concurrent setFactory cannot swap the factory between the null check and
        // apply.
        Function<ConnectionInfo, ? extends ConnectionWrapperBase> f = factory;
        if (f == null) {
            throw new IllegalStateException("no connection wrapper factory registered");
        }
        return f.apply(info);
    }

    /** Opens and connects the socket, then stores it with setSocket. */
    public abstract void connect() throws IOException;

    @Override
    public void open() throws IOException {
        connect();
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /** Socket telemetry is reported for the main (non-ping) connections only. */
    public boolean isTelemetryEnabled() {
        // A null info gives false.
        return connectionInfo != null && !"PingParams".equals(connectionInfo.getTag());
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The null check and the stream call use the same socket even if close() runs meanwhile.
        Socket s = socket;
        if (s == null) {
            throw new IOException("socket is not connected: " + connectionInfo);
        }
        return s.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("socket is not connected: " + connectionInfo);
        }
        return s.getOutputStream();
    }

    @Override
    public boolean isOpen() {
        Socket s = socket;
        // isConnected stays true after a socket is closed, so isClosed is checked too.
        return s != null && s.isConnected() && !s.isClosed();
    }

    @Override
    public void close() throws IOException {
        Socket s = socket;
        // Cleared first, so isOpen is false and the stream getters throw even if s.close() fails;
        // a second close() finds null and does nothing.
        socket = null;
        if (s != null) {
            if (CommonUtils2.isLogEnabled()) {
                CommonUtils2.logDebug("ConnectionWrapper: closing socket " + s);
            }
            s.close();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + connectionInfo + ", socket=" + socket + "]";
    }
}
