/*
 * Provides the socket transport for ConnectionWrapperBase. register installs this class's
 * constructor as the wrapper factory, and connect opens a plain or TLS socket from the connection
 * info, reports telemetry, tunes the socket and stores it. TLS failures raised while connecting or
 * opening the input stream pass through handleSslFailure, which can turn a hostname verification
 * failure into a FinishConnectionException. getPeerCertificate exposes the server's certificate
 * once a TLS socket is stored.
 */
package atws.shared.app;

import android.content.Context;
import android.os.PowerManager;

import app.heartbeat.ConnectionWrapperBase;
import app.nav.AppFacade;

import atws.shared.persistent.ConfigStorage;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionInfo;

import control.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import utils.CommonUtils2;

public class SocketConnectionWrapper extends ConnectionWrapperBase {

    public boolean m_secure = true;

    public SocketConnectionWrapper(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    public static void register() {
        setFactory(SocketConnectionWrapper::new);
    }

    /**
     * Order of steps: the socket is created unconnected, telemetry is reported, then come the
     * connect, the handshake and the tuning, and only a fully prepared socket reaches setSocket.
     */
    @Override
    public void connect() throws IOException {
        Socket socket = null;
        try {
            ConnectionInfo connectionInfo = getConnectionInfo();
            if (CommonUtils2.isLogEnabled()) {
                CommonUtils2.logDebug("AConnectionWrapper: opening socket for " + connectionInfo);
            }
            socket = ConnectionLogic.createSocket2(connectionInfo);
            // Telemetry reports connectionInfo.getPort(), while the connection itself uses the
            // port from resolvePort.
            int port = BaseConnectLogic.resolvePort(connectionInfo);
            InetSocketAddress sockaddr = new InetSocketAddress(connectionInfo.getHost(), port);

            if (isTelemetryEnabled()) {
                boolean isDozeModeOn = false;
                // Any Throwable from the power-save check is logged and treated as off, so this
                // check cannot stop the connection.
                try {
                    PowerManager powerManager = (PowerManager) AppFacade.getPlatform().getContext().getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null && powerManager.isPowerSaveMode()) {
                        isDozeModeOn = true;
                    }
                } catch (Throwable e) {
                    CommonUtils2.logErrorWithCause("Failed to get isPowerSaveMode", e);
                }
                // The telemetry URL is sent only on a public network; otherwise null is passed.
                AppContext.getInstance().onSocketConnecting(
                        connectionInfo.getHost(),
                        connectionInfo.getPort(),
                        BaseConnectLogic.getInstance().getNetworkState(),
                        BaseClient.getInstance().getClientId(),
                        ConfigStorage.instance.isPublicNetwork() ? ConfigStorage.instance.getRestTelemetryUrl() : null, isDozeModeOn);
            }

            // The long timeout from BaseConnectLogic is cast to int for Socket.connect.
            socket.connect(sockaddr, (int) BaseConnectLogic.getInstance().getConnectTimeout());
            // Starting the handshake here makes TLS errors, including a failed hostname check,
            // surface inside connect, where handleSslFailure sees them, rather than at the first
            // read.
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).startHandshake();
            }
            if (isTelemetryEnabled()) {
                AppContext.getInstance().onSocketConnected();
            }
            if (CommonUtils2.isLogEnabled()) {
                CommonUtils2.logDebug("AConnectionWrapper: socket opened: " + socket);
            }

            boolean oldTcpNoDelay = socket.getTcpNoDelay();
            int receiveBufferSize = socket.getReceiveBufferSize();
            // Raises the receive buffer to at least 65535 bytes and turns on TCP_NODELAY, so small
            // messages are sent without Nagle delay; settings already at or above these are left
            // alone.
            if (receiveBufferSize < 65535) {
                socket.setReceiveBufferSize(65535);
            }
            if (!oldTcpNoDelay) {
                socket.setTcpNoDelay(true);
            }

            setSocket(socket);
        } catch (IOException e) {
            // On IOException the socket is closed and never stored. handleSslFailure may throw
            // FinishConnectionException instead; otherwise the original exception is rethrown.
            if (socket != null) {
                socket.close();
            }

            handleSslFailure(e);
            throw e;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Errors from opening the stream get the same SSL handling as connect.
        try {
            return super.getInputStream();
        } catch (IOException e) {
            handleSslFailure(e);
            throw e;
        }
    }

    /**
     * Returns null for a plain socket, an empty chain, a first certificate that is not X.509, or
     * an unverified peer. Otherwise it returns the first chain entry, the peer's own certificate.
     */
    public X509Certificate getPeerCertificate() {
        Socket socket = getSocket();
        if (!(socket instanceof SSLSocket)) {
            return null;  // not SSLSocket
        }
        SSLSocket sslSocket = (SSLSocket) socket;
        SSLSession session = sslSocket.getSession();
        try {
            Certificate[] certificateChain = session.getPeerCertificates();
            if (certificateChain == null || certificateChain.length <= 0) {
                CommonUtils2.logError("ERROR: no peer's Certificates");
                return null;
            }
            Certificate firstCertificate = certificateChain[0];
            if (firstCertificate instanceof X509Certificate) {
                return (X509Certificate) firstCertificate;
            }

        } catch (SSLPeerUnverifiedException e) {
            CommonUtils2.logErrorWithCause("ERROR: the peer's identity has not been verified: " + e, e);
        }
        return null;
    }

    /**
     * Only an SSLException with a cause is examined, and that cause is logged. When the cause is a
     * HostnameVerificationException, the host, the presented certificate and the message go to
     * SslCertificateTrustStore.notifyBadCertificate. A true result ends the attempt with a
     * FinishConnectionException wrapping e, while a false result or any other cause returns
     * normally so the caller rethrows e.
     */
    public final void handleSslFailure(IOException e) throws Connection.FinishConnectionException {
        // a failed hostname check may end the connection attempt
        if (e instanceof SSLException && e.getCause() != null) {
            SSLException sslException = (SSLException) e;
            Throwable sslCause = sslException.getCause();
            CommonUtils2.logErrorWithCause("got SSLException" + ", cause=" + sslCause.getClass() + "  " + sslCause.getMessage(), sslCause);
            if (sslCause instanceof HostnameVerifier.HostnameVerificationException) {
                HostnameVerifier.HostnameVerificationException hostnameVerificationException = (HostnameVerifier.HostnameVerificationException) sslCause;
                X509Certificate x509Certificate = hostnameVerificationException.getCertificate();
                if (SslCertificateTrustStore.notifyBadCertificate(getConnectionInfo().getHost(), x509Certificate, sslCause.getMessage())) {
                    throw new Connection.FinishConnectionException(e);
                }
            }
        }
    }
}
