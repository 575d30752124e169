/*
 * Handles a reply to an item list request and forwards it to an ItemListListener. onCommand checks
 * the payload field first. A missing or true-valued payload means the body carries data, which
 * parseAndPublish reads line by line into a ParsedResponse and hands to the listener. Any other
 * payload sends the reply's message field to the listener as plain text.
 */
package app.itemlist;

import app.fix.AlertMessage;
import app.fix.FixIntMap;
import app.fix.LineEntry;
import app.fix.LineReader;
import app.xml.tags.AlertFieldIds;

import commands.BaseCommand;
import app.commands.CommandListener;

public class ConfigMessageHandler extends BaseCommand
    implements 
        CommandListener {

    /*
     * ---[ Static methods ]---
     */
    
    public static boolean isBlankPayload(AlertMessage msg) {
        String payload = msg.getField( AlertFieldIds.PAYLOAD.getTag() );
        return payload == null || FixIntMap.isTrueString( payload );
    }
    
    /*
     * ---[ Member variables ]---
     */
    
    public ItemListListener listener = null;
    
    /*
     * ---[ Constructors ]---
     */
    
    public ConfigMessageHandler(ItemListListener listener) {
        this.listener = listener;
    }

    /*
     * ---[ CommandListener methods ]---
     */

    @Override
    public void onCommand(AlertMessage msg) {
        
        if (isBlankPayload( msg ) ) {
            parseAndPublish( msg );
        } else {
            String errorMessage = msg.getField( AlertFieldIds.MESSAGE.getTag() );
            onMessage( errorMessage );
        }
    }

    @Override
    public void onMessage(String message) {
        listener.onMessage( message );
    }

    @Override
    public void parseAndPublish(AlertMessage msg) {
        ParsedResponse resp = new ParsedResponse();
        LineReader reader = new LineReader( msg.getBody() );
        
        while( reader.hasNext() ) {
            LineEntry entry = reader.next();
            // Lines keyed '#' are dropped before any field type lookup.
            if (entry.getKey() == '#') continue;
            
            AlertFieldIds.AlertFieldType fType = AlertFieldIds.findType( entry.getKey() );
            // Keys with no known field type are ignored, so unknown lines never reach the
            // response.
            if (fType != null) {
                resp.addField( fType.createField( entry.getValue() ) );
            }
        } // while
        
        // The listener gets the response even when no line produced a field.
        listener.onParsedResponse( resp );
    }
}
