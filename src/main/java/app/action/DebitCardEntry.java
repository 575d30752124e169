package app.action;

/**
 * The session a model is bound to: its id and when it was last used. A session left unused for
 * TIMEOUT_MS expires, and its model is then replaced.
 */
public class DebitCardEntry {
    public static final long TIMEOUT_MS = 10 * 60 * 1000L;

    private final String name;
    private volatile long lastUse;

    public DebitCardEntry(String name) {
        this.name = name;
        this.lastUse = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - lastUse > TIMEOUT_MS;
    }

    /**
     * A session in use stays alive: an active session's timeout starts again.
     */
    public boolean isActive() {
        if (isExpired()) {
            return false;
        }
        lastUse = System.currentTimeMillis();
        return true;
    }

    @Override
    public String toString() {
        return " session=" + name;
    }
}
