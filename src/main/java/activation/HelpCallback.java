package activation;

import AlvoVik.KeyCallbackError;

/**
 * The reply to a help page request: the page's HTML.
 */
public interface HelpCallback {
    void onSuccess(String html);

    void onFail(KeyCallbackError error);
}
