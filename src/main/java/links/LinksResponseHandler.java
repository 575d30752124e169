package links;

import linkinfo.LinkResponseCallback;

/**
 * Takes the reply to one links request for a callback.
 */
public class LinksResponseHandler extends LinkResponseCallback {

    public LinksResponseHandler(LinksCallback callback) {
        super(callback);
    }
}
