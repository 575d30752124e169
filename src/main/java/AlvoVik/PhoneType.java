package AlvoVik;

/**
 * The kind of a phone number sent to the key service with a user's SMS number.
 */
public enum PhoneType {
    MOBILE,
    MOBILE_WORK,
    MOBILE_OTHER
}
