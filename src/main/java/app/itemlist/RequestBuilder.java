package app.itemlist;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class RequestBuilder extends FixMessage {

    /**
     * Message type "y". createRequest adds name, a new id, page and filter in that order.
     */
    public RequestBuilder() {
        super( "y" );
    }
    /**
     * 
     * @param name     name of config
     * @param page     page number
     * @param filter   filter key
     */
    public static FixMessage createRequest(String name, Integer page, String filter) {
        FixMessage msg = new RequestBuilder();
        msg.addField( AlertFieldIds.ITEM_NAME.createStringField( name ) );
        msg.addNewId();
        msg.addField( AlertFieldIds.PAGE_NUMBER.createIntegerField( page ) );
        msg.addField( AlertFieldIds.FILTER_TEXT.createStringField( filter ) );
        
        return msg;
    }

}
