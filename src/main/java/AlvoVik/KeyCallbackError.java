package AlvoVik;

/**
 * The errors that the authenticator (LorvaVia) client reports to its callbacks. A reply of the key
 * service carries one of these codes in its "error" field; local failures use the same codes.
 */
public enum KeyCallbackError {
    ERROR(1, "Unexpected error"),
    NO_NETWORK_CONNECTIVITY(2, "No network connection"),
    SE_WEB_SERVER_ERROR(3, "The key service could not be reached"),
    INVALID_RESPONSE(4, "The key service sent an unreadable reply"),
    NO_SERVER_ADDRESS(5, "No key service address is set"),
    DEVICE_LOCKED(6, "The authenticator is locked on this device"),
    NOT_ACTIVATED(7, "The authenticator is not activated on this device"),
    INVALID_PIN(8, "The PIN is not correct"),
    PIN_MISMATCH(9, "The new PIN and its confirmation differ"),
    INVALID_CREDENTIALS(10, "The user name or password is not correct"),
    INVALID_CODE(11, "The code is not correct"),
    SESSION_EXPIRED(12, "The session has expired"),
    UUID_CHANGED(13, "The device identity has changed"),
    NOT_ELIGIBLE(14, "The user is not eligible for this operation"),
    KEY_STORE_ERROR(15, "The device key could not be used");

    private final int code;
    private final String description;

    KeyCallbackError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The error of a service reply: its name, else ERROR.
     */
    public static KeyCallbackError fromName(String name) {
        for (KeyCallbackError error : values()) {
            if (error.name().equals(name)) {
                return error;
            }
        }
        return ERROR;
    }
}
