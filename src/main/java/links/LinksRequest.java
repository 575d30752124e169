package links;

import app.fix.FixMessage;
import linkinfo.LinkMessages;

/**
 * The request for the links of one kind.
 */
public final class LinksRequest {

    private LinksRequest() {
    }

    public static FixMessage create(LinkType linkType) {
        return LinkMessages.linkRequest(linkType);
    }
}
