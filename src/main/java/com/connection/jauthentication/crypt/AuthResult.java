package com.connection.jauthentication.crypt;

import com.connection.ssl.SslCertificateValidity;

/**
 * An object, which stores results of client-server authentication
 */
public class AuthResult {

    /**
     * Only SUCCESS overrides this to true. FAILED, UNVERIFIED and forValidity results all report
     * false.
     */
    public boolean isSuccess() {
        return false;
    }

    /**
     * Defaults to OK, even for FAILED and UNVERIFIED.
     */
    public SslCertificateValidity getValidity() {
        return SslCertificateValidity.OK;
    }

    /** Successful result */
    public static final AuthResult SUCCESS = new AuthResult() {
        public boolean isSuccess() {
            return true;
        }
    };

    /** Failed result */
    public static final AuthResult FAILED = new AuthResult();

    /** Failed result with an unverified signature */
    public static final AuthResult UNVERIFIED = new AuthResult();

    /**
     * A convenience method which wraps the "extended" `validity` code
     */
    public static AuthResult forValidity(final SslCertificateValidity validity) {
        // The wrapped result still reports isSuccess() false; only its validity differs.
        return new AuthResult() {
            @Override
            public SslCertificateValidity getValidity() {
                return validity;
            }
        };
    }

    @Override
    public String toString() {
        // Identity check: every instance other than SUCCESS prints "failed".
        return super.toString() + (this == SUCCESS ? "success" : "failed");
    }
}
