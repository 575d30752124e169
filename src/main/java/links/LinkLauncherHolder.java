package links;

import atws.shared.app.BaseClient;

/**
 * Gives the object that opens links in the browser.
 */
public final class LinkLauncherHolder {

    private LinkLauncherHolder() {
    }

    public static BaseClient getLinkLauncher() {
        return BaseClient.getInstance();
    }
}
