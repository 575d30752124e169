package http.transport

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.UnknownServiceException
import java.security.cert.CertificateException
import java.util.Arrays
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import okhttp3.ConnectionSpec

class ConnectionSpecSelector constructor(
    private val connectionSpecs: List<ConnectionSpec>) {
    /** Index of the next [ConnectionSpec] to try in [connectionSpecs].  */
    private var nextModeIndex = 0

    /**
     * `true` if a connection spec after the one last chosen by [configureSecureSocket]
     * is also compatible with the socket.
     */
    private var isTlsCompatible = false

    /**
     * `true` if any failure has been reported through [isRecoverable].
     */
    private var fallbackAllowed = false

    /**
     * Configures a socket for TLS using this selector's connection specs. Returns the
     * [ConnectionSpec] that was applied to the socket.
     *
     * @throws UnknownServiceException if no remaining connection spec is compatible with the socket.
     */
    @Throws(UnknownServiceException::class)
    fun configureSecureSocket(sslSocket: SSLSocket): ConnectionSpec {
        // Find the next available TLS connection spec.
        var index = nextModeIndex
        var connectionSpec: ConnectionSpec? = null
        val size = connectionSpecs.size
        // The search starts at nextModeIndex, so a retry tries only specs after the last one
        // applied. With three specs and spec 0 chosen, the next call starts at 1.
        while (index < size) {
            val c = connectionSpecs[index]
            if (c.isCompatible(sslSocket)) {
                connectionSpec = c
                nextModeIndex = index + 1
                break
            }
            index++
        }
        // Reached when every remaining spec is incompatible or the list is used up, including when
        // it is empty.
        if (connectionSpec == null) {
            throw UnknownServiceException("Unable to find acceptable protocols. isFallback=" + fallbackAllowed +
                ", modes=" + connectionSpecs +
                ", supported protocols=" + Arrays.toString(sslSocket.enabledProtocols!!))
        }
        
        // Computed after nextModeIndex advances, so this records whether a later spec is left for
        // a retry.
        isTlsCompatible = isCompatible(sslSocket)
        // fallbackAllowed is true only after some failure has been reported.
        connectionSpec.apply(sslSocket, fallbackAllowed)
        return connectionSpec
    }

    /**
     * Reports an [IOException] that occurred on the connection. Returns true if the
     * connection may be retried with another connection spec.
     */
    fun isRecoverable(e: IOException): Boolean {
        // Set even when this returns false, so any later configureSecureSocket applies the
        // fallback.
        fallbackAllowed = true

        // A certificate failure during the handshake is not retried.
        val certificateException = (e is SSLHandshakeException
                && (e.cause is CertificateException))

        // A retry happens only for an SSLException outside the excluded kinds, and only when a
        // later compatible spec remains.
        return (isTlsCompatible
            && e !is ProtocolException
            && e !is InterruptedIOException
            && !certificateException
            && e !is SSLPeerUnverifiedException
            && e is SSLException)
    }

    /**
     * Checks only the specs after the one just chosen.
     */
    private fun isCompatible(socket: SSLSocket): Boolean {
        for (i in nextModeIndex until connectionSpecs.size) {
            if (connectionSpecs[i].isCompatible(socket)) {
                return true
            }
        }
        return false
    }
}
