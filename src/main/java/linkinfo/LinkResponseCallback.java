package linkinfo;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;

import control.LinksCache;

import java.util.List;
import java.util.Map;

import links.LinkAvailabilityListener;
import links.LinkInfo;

/**
 * Takes the reply to a links request: the links go into the link cache, and the listener gets the
 * whole cache, or the error.
 */
public class LinkResponseCallback implements DataCallback {
    private final LinkAvailabilityListener listener;

    public LinkResponseCallback(LinkAvailabilityListener listener) {
        this.listener = listener;
    }

    public void onResponse(AlertMessage message) {
        Map<String, List<LinkInfo>> links = LinkMessages.parseLinks(message);
        String error = LinkMessages.errorOf(message, links);
        if (error != null) {
            onError(error);
            return;
        }
        Map cache = LinksCache.getInstance().getLinks();
        cache.putAll(links);
        listener.onLinks(cache);
    }

    public void onError(String error) {
        listener.onFailure(error);
    }
}
