package app.sso;

import androidx.fragment.app.FragmentManager;

import atws.shared.app.BaseTwsPlatform;

import utils.CommonUtils2;

/**
 * A screen action that opens a web page through SSO (onExecute). It runs on the UI thread while
 * the screen's fragments are alive; a closed screen opens nothing.
 */
public abstract class SsoTask {

    private final FragmentManager manager;

    public SsoTask(FragmentManager manager) {
        this.manager = manager;
    }

    /** Opens the page: the SSO request of the subclass. */
    public abstract void onExecute();

    public void execute() {
        BaseTwsPlatform.runOnUiThread(() -> {
            if (manager.isDestroyed()) {
                CommonUtils2.logWarning("SsoTask: screen closed, " + getClass().getSimpleName() + " not run");
            } else {
                onExecute();
            }
        });
    }
}
