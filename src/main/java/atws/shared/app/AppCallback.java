package atws.shared.app;

/**
 * Marks an action that a screen hands to the client (see BaseClient.ActionQueue); the action's
 * type says what the client does with it.
 */
public interface AppCallback {
}
