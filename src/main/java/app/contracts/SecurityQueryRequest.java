/*
 * Builds an "f" search request with a fresh id, the query text, the query filter and the security
 * type as a field.
 */
package app.contracts;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class SecurityQueryRequest extends FixMessage {
    public SecurityQueryRequest() {
        super("f");
    }

    public static SecurityQueryRequest createQuery(String queryText, SecurityType securityType, String queryFilter) {
        SecurityQueryRequest securityQueryRequest = new SecurityQueryRequest();
        securityQueryRequest.addNewId();
        securityQueryRequest.addField(AlertFieldIds.QUERY_TEXT.create(queryText));
        securityQueryRequest.addField(AlertFieldIds.QUERY_FILTER.create(queryFilter));
        // toString gives the type's code, so OPTION is sent as "OPT".
        securityQueryRequest.addField(AlertFieldIds.SEC_TYPE.create(securityType.toString()));
        return securityQueryRequest;
    }
}
