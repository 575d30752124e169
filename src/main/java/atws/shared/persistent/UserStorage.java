package atws.shared.persistent;

/**
 * The store of the logged-in user as the shared store sees it.
 */
public interface UserStorage {
    /** The user receives every market data (no per-exchange availability needed). */
    boolean isAllDataAvailable();
}
