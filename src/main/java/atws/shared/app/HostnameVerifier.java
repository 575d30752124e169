package atws.shared.app;

import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import javax.security.auth.x500.X500Principal;

/**
 * Checks the server certificate of a connection: the platform must trust it and it must name the
 * host. A certificate the user accepted for the host (SslCertificateTrustStore) passes either way;
 * any other failure ends the handshake with a HostnameVerificationException carrying the
 * certificate, so that the user can be asked about it.
 */
public class HostnameVerifier {

    /** The server certificate failed the check for the host. */
    public static class HostnameVerificationException extends CertificateException {
        private final X509Certificate m_certificate;

        public HostnameVerificationException(String message, X509Certificate certificate) {
            super(message);
            m_certificate = certificate;
        }

        public X509Certificate getCertificate() {
            return m_certificate;
        }
    }

    /** A socket factory whose handshakes check the server certificate for the host. */
    public static SSLSocketFactory createSocketFactory(String host) throws IOException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager platform = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    platform = (X509TrustManager) manager;
                    break;
                }
            }
            if (platform == null) {
                throw new IOException("no X509 trust manager available");
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new HostTrustManager(host, platform)}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("unable to set up TLS for " + host + ": " + e.getMessage(), e);
        }
    }

    /** The DNS names and IP addresses the certificate is issued for. */
    public static String[] getSubjectAltNames(X509Certificate certificate) {
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> entries = certificate.getSubjectAlternativeNames();
            if (entries != null) {
                for (List<?> entry : entries) {
                    Object type = entry.get(0);
                    // 2: DNS name, 7: IP address
                    if ((Integer.valueOf(2).equals(type) || Integer.valueOf(7).equals(type)) && entry.get(1) instanceof String) {
                        names.add((String) entry.get(1));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // a certificate whose names can't be read names no host
        }
        return names.toArray(new String[0]);
    }

    /** True when the certificate names the host (its alternative names, else its common name). */
    private static boolean matchesHost(String host, X509Certificate certificate) {
        String target = host.toLowerCase(Locale.US);
        String[] altNames = getSubjectAltNames(certificate);
        if (altNames.length > 0) {
            for (String name : altNames) {
                if (matchesName(target, name.toLowerCase(Locale.US))) {
                    return true;
                }
            }
            return false;
        }
        String commonName = commonName(certificate.getSubjectX500Principal());
        return commonName != null && matchesName(target, commonName.toLowerCase(Locale.US));
    }

    private static boolean matchesName(String host, String name) {
        if (name.startsWith("*.")) {
            // a wildcard covers exactly one label: *.a.com matches x.a.com, not a.com or y.x.a.com
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(name.substring(1));
        }
        if (host.equals(name)) {
            return true;
        }
        try {
            return isIpAddress(host) && isIpAddress(name) && InetAddress.getByName(host).equals(InetAddress.getByName(name));
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isIpAddress(String host) {
        return host.matches("[0-9.]+") || host.contains(":");
    }

    private static String commonName(X500Principal principal) {
        for (String part : principal.getName(X500Principal.RFC2253).split(",")) {
            String trimmed = part.trim();
            if (trimmed.regionMatches(true, 0, "CN=", 0, 3)) {
                return trimmed.substring(3);
            }
        }
        return null;
    }

    private static class HostTrustManager implements X509TrustManager {
        private final String m_host;
        private final X509TrustManager m_platform;

        HostTrustManager(String host, X509TrustManager platform) {
            m_host = host;
            m_platform = platform;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            m_platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            X509Certificate serverCertificate = chain[0];
            if (SslCertificateTrustStore.isTrusted(m_host, serverCertificate)) {
                return;
            }
            try {
                m_platform.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                throw new HostnameVerificationException("certificate is not trusted: " + e.getMessage(), serverCertificate);
            }
            if (!matchesHost(m_host, serverCertificate)) {
                throw new HostnameVerificationException("certificate does not name host " + m_host, serverCertificate);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return m_platform.getAcceptedIssuers();
        }
    }
}
