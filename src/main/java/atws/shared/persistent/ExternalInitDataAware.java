package atws.shared.persistent;

/**
 * What the welcome screen keeps in the configuration storage: whether the user asked to log in
 * from it, and whether the device id the authenticator was activated with has changed.
 */
public final class ExternalInitDataAware {

    private ExternalInitDataAware() {
    }

    public static void setLoginRequested(boolean requested) {
        ConfigStorage.instance.setTradePressed(requested);
    }

    public static boolean isUuidChanged() {
        return ConfigStorage.instance.isUuidChanged();
    }
}
