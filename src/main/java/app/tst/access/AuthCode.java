package app.tst.access;

import java.io.Serializable;

import app.logging.StringUtils;

/**
 * An authorization code of the partner's OAuth login (the "tk" parameter of the link that opened
 * the app), with the region it was issued for. It travels to the login screen as an intent extra.
 * A code built without a region stands for its own region: a bare region code ("AU") is matched
 * against the known regions as it is.
 */
public class AuthCode implements Serializable {

    private final String m_code;
    private final String m_region;

    public AuthCode(String code) {
        this(code, null);
    }

    public AuthCode(String code, String region) {
        m_code = code;
        m_region = region;
    }

    public String getCode() {
        return m_code;
    }

    /** The region given with the code, or null. */
    public String getRegion() {
        return m_region;
    }

    /** The code that selects the region: the given region, else the code itself. */
    public String regionCode() {
        return StringUtils.isNotEmpty(m_region) ? m_region : m_code;
    }

    public boolean isValid() {
        return StringUtils.isNotEmpty(m_code);
    }

    @Override
    public String toString() {
        // The code itself is a credential: only its presence is logged.
        return "AuthCode[code=" + (isValid() ? "set" : "none") + ", region=" + m_region + "]";
    }
}
