package linkservice;

import links.LinkAvailabilityListener;
import links.LinkType;
import control.LinksCache;

/**
 * Loads the links of a type, from the cache when they are known, else from the server.
 */
public abstract class LinksLoader {
    public static void requestLinks(LinkType linkType, LinkAvailabilityListener listener) {
        LinksCache.getInstance().requestLinks(linkType, listener);
    }
}
