/*
 * Callbacks through which SecureConnectionHandler reports the outcome of secure connection setup.
 */
package fix.session;

import com.connection.ssl.SslCertificateValidity;

public interface SslListener {

    void onSecureEstablished();

    void onInvalidCertificate(SslCertificateValidity sslCertificateValidity);

    void onRedirect(String redirect);

    void onSecureFailed();
}
