package com.connection.connect;

import app.logging.Logger;

import com.connection.auth2.MobileAuthParams;
import com.connection.ssl.SslCertificateValidity;

import java.util.Arrays;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dispatcher of the push connection (com.raltara.service.PushDispatcher): the same framing as
 * ConnectionBase, seen through the MessageBuffer names. The subclass runs runDispatcher() (take
 * the queued bytes, write them to getDispatchBuffer(), processMessages()).
 */
public abstract class ConnectionDispatcher extends DispatcherThread {

    /** True while the NS secure session is being set up. */
    public final AtomicBoolean connectPending = secureConnectPending;

    public ConnectionDispatcher(String hostName, MessageBuffer buffer, ConnectionInfo info, String secureName, Logger logger) {
        super(hostName, buffer, info, secureName, logger);
        connectPending.set(info != null && info.isSecure());
    }

    @Override
    public MessageBuffer getBuffer() {
        return (MessageBuffer) buffer;
    }

    @Override
    public final void execute() {
        runDispatcher();
    }

    public abstract void runDispatcher();

    /** Moves received bytes into the queue; false once the dispatcher stops. */
    public boolean handleBuffer(MessageBuffer readBuffer) {
        return readData(readBuffer);
    }

    @Override
    public void inheritFrom(DispatcherThread previous) {
        if (previous instanceof ConnectionDispatcher) {
            transferCommands((ConnectionDispatcher) previous);
        }
    }

    public abstract void transferCommands(ConnectionDispatcher previous);

    /** The body of a binary frame is authentication bytes of the session's token authentication. */
    @Override
    public void processBinaryFrame(byte[] frame) {
        processAuthMessage(Arrays.copyOfRange(frame, 8, frame.length), MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES);
    }

    public abstract void processAuthMessage(byte[] data, MobileAuthParams.XYZAuthMessageType type);

    /** A status text of the server (e.g. why the logon must be repeated) for the owner. */
    public abstract void statusUpdated(String status);

    /** The token authentication of the session finished. */
    public abstract void onAuthenticationCompleted();

    /** The server's certificate was checked. */
    public abstract void onCertificateValidity(SslCertificateValidity validity);

    /** Reports a fatal error of the connection to its owner. */
    public abstract void failConnection(String error);

    @Override
    public void onSecureFailed() {
        failConnection("secure connect failed");
    }

    @Override
    public void onInvalidCertificate(SslCertificateValidity validity) {
        failConnection("invalid server certificate: " + validity);
    }

    @Override
    public void onRedirect(String redirect) {
        failConnection("redirect to " + redirect + " is not supported by this connection");
    }
}
