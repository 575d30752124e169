/*
 * Once shown, and only if the host has an activity, resolves url to a web-app file URL through
 * SharedPersistentStorage. It then opens it as an SSO link in the internal browser and clears
 * itself; execute does nothing.
 */
package atws.shared.activity.base;

import atws.shared.persistent.SharedPersistentStorage;

import ssoserver.BrowserType;

/**
 * Opens a web application file URL in the internal browser once the state is shown.
 */
public class InternalUrlOpenTask extends StateBoundSubscription.ImmediateState
{
    private final BrowserLauncher helper;
    private final String url;
    private final String name;

    public InternalUrlOpenTask(BrowserLauncher helper, StateBoundSubscription parent, boolean finishOnChange_, String url_, String name_ ) {
        parent.super( finishOnChange_ );
        this.helper = helper;
        url = url_;
        name = name_;
    }

    @Override
    public void execute() {

    }

    @Override
    public void show2() {
        // Without an activity nothing is opened and the state is not cleared.
        if( helper.host.getActivity() != null ) {
            String fullUrl = SharedPersistentStorage.getInstance().getWebAppFileUrl( url );
            helper.host.openSsoLink( fullUrl, BrowserType.INTERNAL, name, false, null, null, null );
            clearCurrent();
        }
    }
}
