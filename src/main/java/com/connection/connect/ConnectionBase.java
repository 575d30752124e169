package com.connection.connect;

import app.logging.LogEntry;
import app.logging.Logger;

import com.connection.auth2.MobileAuthParams;
import com.connection.fix.FixUtils;
import com.connection.ssl.SslCertificateValidity;

/**
 * Dispatcher of the main trading connection (app.heartbeat.FixDispatcher). The subclass runs
 * the loop (dispatchLoop: take the queued bytes, hand them to getMessageReader(), then
 * processMessages()) and routes each FIX message; this class cuts frames, runs the NS secure
 * session and unwraps 90/91 envelopes (isFiltered).
 *
 * <p>Binary frames are authentication messages and go to onAuthMessage. Events of the secure
 * session and redirects go to the ConnectionListener that the connection's listener provides.
 */
public abstract class ConnectionBase extends DispatcherThread {

    public ConnectionBase(String hostName, ConnectionBuffer buffer, ConnectionInfo info, String secureName, Logger logger) {
        super(hostName, buffer, info, secureName, logger);
    }

    @Override
    public final void execute() {
        dispatchLoop();
    }

    /** Main loop: runs until the connection stops or the dispatcher is told to flush and die. */
    public abstract void dispatchLoop();

    /**
     * The application listener of the connection, when the connection's listener is one.
     */
    public ConnectionListener getListener() {
        DebitCardEntry l = listener;
        return l instanceof ConnectionListener ? (ConnectionListener) l : null;
    }

    /**
     * Called with the values of tags 91 and 90 of a received message. Envelopes (no message
     * type, see DispatcherThread.isEnvelope) are unwrapped before they get here; a value of 91
     * that is itself a wrapped FIX body is unwrapped here and true tells the caller to drop the
     * outer message. Other values (e.g. request id and sub-type) pass.
     */
    public boolean isFiltered(String envelopeData, String envelopeLength) {
        if (envelopeData == null || !envelopeData.contains(FixUtils.FIELD_SEPARATOR)
                || !isTextBody(envelopeData.getBytes(java.nio.charset.StandardCharsets.UTF_8), 0)) {
            return false;
        }
        return handleEncryptedData(envelopeData, envelopeLength);
    }

    /** The body of a binary frame is authentication bytes (an XYZ message or a challenge packet). */
    @Override
    public void processBinaryFrame(byte[] frame) {
        onAuthMessage(java.util.Arrays.copyOfRange(frame, 8, frame.length), MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES);
    }

    @Override
    public void inheritFrom(DispatcherThread previous) {
        if (previous instanceof ConnectionBase) {
            transferCommands((ConnectionBase) previous);
        }
    }

    @Override
    public void failLogin(LogEntry reason) {
        onError(reason);
    }

    @Override
    public void onSecureFailed() {
        onSecureConnectError();
    }

    @Override
    public void onInvalidCertificate(SslCertificateValidity validity) {
        onSecureConnectError(validity);
    }

    public abstract void transferCommands(ConnectionBase previous);

    public abstract void onSecureConnectError();

    public abstract void onSecureConnectError(SslCertificateValidity validity);

    /** A status text of the connection (progress of connecting, errors). */
    public abstract void onStatusMessage(String status);

    public abstract void onError(LogEntry error);

    public abstract void onAuthMessage(byte[] data, MobileAuthParams.XYZAuthMessageType type);
}
