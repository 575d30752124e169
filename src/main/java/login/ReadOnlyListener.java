package login;

/**
 * Told when the session switches between read-only and read-write access.
 */
public interface ReadOnlyListener {

    /**
     * readOnly is the new state; notify tells whether the user is to be told of the switch.
     */
    void setReadOnly(boolean readOnly, boolean notify);
}
