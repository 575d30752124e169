package links;

import app.fix.AlertMessage;
import control.LinksCache;
import linkinfo.LinkMessages;

/**
 * Takes links that the server sends without a request: they go into the link cache.
 */
public class LinksCommand {

    public void handle(AlertMessage message) {
        LinksCache.getInstance().getLinks().putAll(LinkMessages.parseLinks(message));
    }
}
