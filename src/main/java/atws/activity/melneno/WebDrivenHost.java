package atws.activity.melneno;

import android.app.Activity;

import melneno.WebViewUrl;

public interface WebDrivenHost {

    boolean processCommand(WebViewUrl cmd);

    /**
     * By default every navigation is allowed, whatever the window flags.
     */
    default boolean allowNavigation(int windowFlags, String url) {
        return true;
    }

    Activity getActivity();

    /**
     * The SSO request of the page failed.
     *
     * @return true when the error was shown
     */
    boolean onSsoRequestFailed(int errorCode, String errorMsg);
}
