package atws.shared.app;

/**
 * The app's client for code of the shared layer.
 */
public class ClientProvider {

    public static BaseClient baseClient() {
        return BaseClient.getInstance();
    }
}
