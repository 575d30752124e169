/*
 * Turns a Google Play services result code into one of a fixed set of states. Each state carries
 * an availability flag and a user-facing reason. The reason is null only for AVAILABLE.
 */
package atws.shared.gcm;

import com.google.android.gms.common.ConnectionResult;

/**
 * Whether push messaging can be used, from Google Play services' check or from the last token
 * request, with the reason shown when it cannot.
 */
public enum GcmAvailability {
    AVAILABLE(true, null),
    SERVICE_MISSING(false, "Google Play services are missing on this device"),
    SERVICE_UPDATING(false, "Google Play services are being updated"),
    UPDATE_REQUIRED(false, "Google Play services need to be updated"),
    SERVICE_DISABLED(false, "Google Play services are disabled"),
    INVALID_GPS(false, "Google Play services are not valid on this device"),
    CONNECTIVITY_ISSUE(false, "Push notifications are not available: no connection to Google Play services"),
    INTERNAL_ISSUE(false, "Push notifications are not available right now");

    private final boolean m_available;
    private final String m_reason;

    GcmAvailability(boolean available, String reason) {
        m_available = available;
        m_reason = reason;
    }

    /**
     * Maps a result code from Play services' availability check. For example,
     * SERVICE_VERSION_UPDATE_REQUIRED gives UPDATE_REQUIRED, whose available() is false.
     */
    public static GcmAvailability getByResultCode(int resultCode) {
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                return AVAILABLE;
            case ConnectionResult.SERVICE_MISSING:
                return SERVICE_MISSING;
            case ConnectionResult.SERVICE_UPDATING:
                return SERVICE_UPDATING;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return UPDATE_REQUIRED;
            case ConnectionResult.SERVICE_DISABLED:
                return SERVICE_DISABLED;
            case ConnectionResult.SERVICE_INVALID:
                return INVALID_GPS;
            // Every code not listed above, including an unknown one, ends as INTERNAL_ISSUE. This
            // switch never produces CONNECTIVITY_ISSUE.
            default:
                return INTERNAL_ISSUE;
        }
    }

    public boolean available() {
        return m_available;
    }

    /**
     * Null for AVAILABLE and text for every other state, so a caller showing it must handle that
     * case.
     */
    public String reason() {
        return m_reason;
    }
}
