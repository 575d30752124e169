/*
 * Keeps an in-memory map from each host to the list of certificates the user accepted, which
 * isTrusted queries, and forwards bad-certificate reports to one listener. The map and listener
 * are static, so entries last until forgetHost removes them or the process ends.
 */
package atws.shared.app;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SslCertificateTrustStore {
    public static Map trustedCerts = new HashMap();
    public static CertificateListener listener;

    public static boolean isTrusted(String host, X509Certificate cert) {
        // Matching uses List.contains, so a certificate is found through X509Certificate.equals.
        List certs = (List)trustedCerts.get(host);
        return certs != null && certs.contains(cert);
    }

    /**
     * The host's list is created on first use, and accepting the same certificate twice stores it
     * twice.
     */
    public static void trustCertificate(String host, X509Certificate cert) {
        List certs = (List)trustedCerts.get(host);
        if (certs == null) {
            certs = new ArrayList();
            trustedCerts.put(host, certs);
        }
        certs.add(cert);
    }

    public static void forgetHost(String host) {
        trustedCerts.remove(host);
    }

    public static void setListener(CertificateListener certificateListener) {
        listener = certificateListener;
    }

    public static boolean notifyBadCertificate(String host, X509Certificate cert, String errorMsg) {
        if (listener != null) {
            listener.onBadCertificate(host, cert, errorMsg);
        }
        // always reports true; the listener handles the certificate
        return true;
    }

    public interface CertificateListener {
        void onBadCertificate(String host, X509Certificate cert, String errorMsg);
    }
}
