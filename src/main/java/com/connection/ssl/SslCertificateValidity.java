/*
 * Classifies a certificate's validity period at the current time as OK, NOT_YET_VALID or EXPIRED,
 * turning the two exceptions of the standard check into enum values.
 */
package com.connection.ssl;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public enum SslCertificateValidity {
    OK,
    NOT_YET_VALID,
    EXPIRED,
    ;

    public static SslCertificateValidity evaluateValidity(X509Certificate x509cert) {
        // A null certificate gets NOT_YET_VALID, the same result as a not-yet-started one.
        if (x509cert == null) {
            return NOT_YET_VALID;
        }

        try {
            x509cert.checkValidity();
        } catch (CertificateExpiredException e) {
            return EXPIRED;
        } catch (CertificateNotYetValidException e) {
            return NOT_YET_VALID;
        }

        return OK;
    }
}
