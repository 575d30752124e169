package atws.shared.app;

/**
 * The shared layer's way to the app's client.
 */
public class SharedFacade {

    public static BaseClient getClient() {
        return BaseClient.getInstance();
    }
}
