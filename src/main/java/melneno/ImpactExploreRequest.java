package melneno;

import app.xml.tags.AlertFieldIds;
import app.fix.FixMessage;

public class ImpactExploreRequest extends FixMessage {
    /**
     * Constructs an explore request for the given query
     */
    public ImpactExploreRequest(String query) {
        // Message type "et" with a fresh id; the query goes in DATA.
        super("et");
        addNewId();
        addField(AlertFieldIds.DATA.withValue(query));
    }

    /**
     * The id the reply is routed by.
     */
    public String requestId() {
        return getMessageId();
    }

    public String getId() {
        return requestId();
    }
}
