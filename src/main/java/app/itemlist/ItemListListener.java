/*
 * Receives item list replies, either as a parsed response or as plain message text.
 */
package app.itemlist;

public interface ItemListListener {
    
    void onParsedResponse(ParsedResponse response);
    
    void onMessage(String message);
}
