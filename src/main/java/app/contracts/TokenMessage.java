/*
 * Builds an outgoing "et" message with a new id and a TITLE field fixed to "i".
 */
package app.contracts;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class TokenMessage extends FixMessage {
    public TokenMessage() {
        super("et");
    }

    public static TokenMessage create() {
        TokenMessage message = new TokenMessage();
        message.addNewId();
        message.addField(AlertFieldIds.TITLE.toField("i"));
        return message;
    }
}
