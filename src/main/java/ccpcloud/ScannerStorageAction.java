package ccpcloud;

/**
 * What a scanner storage request asks of the server; the id travels in the ACTION field of the
 * request and comes back in the reply.
 */
public enum ScannerStorageAction {
    /** Lists the scanners stored for the user. */
    LIST("L"),
    /** Stores the scanners kept on the device before storage in the cloud existed. */
    UPGRADE("U"),
    /** Stores scanners. */
    SAVE("S"),
    /** Reads one scanner (by id and hash, or by its search text). */
    GET("G"),
    /** Removes scanners. */
    REMOVE("R");

    private final String id;

    ScannerStorageAction(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The action of an ACTION field value; null for an unknown or missing one. */
    public static ScannerStorageAction findActionById(String id) {
        for (ScannerStorageAction action : values()) {
            if (action.id.equals(id)) {
                return action;
            }
        }
        return null;
    }
}
