package action;

import atws.shared.persistent.ConfigStorage;

/**
 * When the authenticator offers recovery to the user.
 */
public final class RecoveryRules {
    private RecoveryRules() {
    }

    /**
     * Recovery is offered where it is possible and the user has not declined it.
     */
    public static boolean isRecoverable(boolean possible) {
        return possible && (ConfigStorage.instance == null || !ConfigStorage.instance.isLorvaViaRecoveryDeclined());
    }
}
