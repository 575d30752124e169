/*
 * Requests alert details for a contract id. When the reply arrives, it records whether the reply
 * contains a match field and stores an AlertInfo built from an AlertRecord, both before passing
 * the reply on to the base handler.
 */
package app.alert;

import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;

public class AlertDetailsRequest extends AlertRequest
{
    public AlertInfo details = null;
    
    public AlertDetailsRequest()
    {
        this( "AlertDetails");
    }

    public AlertDetailsRequest(String name)
    {
        super( name);
    }

    @Override
    public void handleResponse(AlertMessage message)
    {
        hasMatch = AlertFieldIds.MATCH_FIELD.find( message.getContent()) != null;
        details = new AlertInfo( new AlertRecord(message));
        super.handleResponse(message);
    }

    public boolean hasMatch = false;
    
    public AlertInfo getDetails()
    {
        return details;
    }

    public void sendDetails(Long conid, OperationCallback callback, boolean forbidNotification)
    {
        super.execute(app.alert.AlertMessage.ofConid( conid, forbidNotification), callback);
    }

    /**
     * Sending request for default values of alert details
     */
    
    public void sendDefaultDetails()
    {
        // Passes no contract id and no callback, with notifications allowed.
        sendDetails(null, null, false);
    }
}
