package app.itemlist;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class ParsedResponse extends FixMessage {

    /**
     * Message type "?", filled from a reply body. The getters cast the stored field values to
     * String or Integer.
     */
    public ParsedResponse() {
        super( "?" );
    }
    
    public String getPrimaryValue() {
        return AlertFieldIds.PRIMARY_VALUE.getValue( this );
    }
    
    public String getSecondaryValue() {
        return AlertFieldIds.SECONDARY_VALUE.getValue( this );
    }
    
    public Integer getOrderIndex() {
        return AlertFieldIds.ORDER_INDEX.getValue( this );
    }
    
    /**
     * The key of the request this reply answers (the request's CURRENT_KEY); null for pushed
     * updates.
     */
    public String getResponseKey() {
        return AlertFieldIds.CURRENT_KEY.getValue( this );
    }

    public String getTitleValue() {
        return AlertFieldIds.TITLE_VALUE.getValue( this );
    }
}
