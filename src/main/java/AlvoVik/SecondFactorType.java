package AlvoVik;

/**
 * The second factors the key service may ask for while a user is enabled on this device. Each has
 * the token id that the service and AuthToken use for it.
 */
public enum SecondFactorType {
    SMS("4"),
    TOTP("5"),
    SWTK("6"),
    IBTK("7"),
    BINGO("8"),
    SWCR("9"),
    IBKEYa("10"),
    IBKEYi("11");

    private final String type;

    SecondFactorType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The type of a token id ("4") or of a name ("SMS"); null when neither matches.
     */
    public static SecondFactorType fromString(String value) {
        if (value == null) {
            return null;
        }
        for (SecondFactorType t : values()) {
            if (t.type.equals(value) || t.name().equalsIgnoreCase(value)) {
                return t;
            }
        }
        return null;
    }
}
