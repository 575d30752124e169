package atws.shared.persistent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Soft-token (SWTK) prompts that the user put off ("snoozed") during a session, by prompt key.
 * A new login clears them, so each login asks again.
 */
public final class SwtkTokenInfoHolder {

    private static final Set<String> snoozed = ConcurrentHashMap.newKeySet();

    private SwtkTokenInfoHolder() {
    }

    public static void clearSnoozeFlags() {
        snoozed.clear();
    }
}
