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
}
