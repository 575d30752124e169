package userstate;

/**
 * The user's state text for the running session. CloseAllPositionsStorage resets it to a blank
 * when it clears the stored settings.
 */
public final class UserState {

    private static volatile String s_state;

    private UserState() {
    }

    public static void update(String state) {
        s_state = state;
    }
}
