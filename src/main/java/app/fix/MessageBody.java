package app.fix;

/**
 * The fields of a message body read from its text (AlertMessage.getBody()).
 */
public class MessageBody extends Message2 {

    public final String text;

    public MessageBody(String text) {
        super(text);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
