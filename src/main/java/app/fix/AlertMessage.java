package app.fix;

import com.connection.fix.FixUtils;

import java.util.List;
import java.util.Set;

/**
 * A message received from the server: its FIX body (frame header removed), parsed into fields.
 * Tag 35 is the message type. "Decrypted" tells that it arrived inside a secure frame or
 * envelope.
 *
 * <p>The body text is available as getBody/getData/getPayload/getText; the fields by tag as
 * getMessage/getFields (a Message2); the fields in wire order as getLines/getRecords.
 */
public class AlertMessage {

    public final String text;
    public final boolean decrypted;
    public final Message2 fields;

    public AlertMessage(String text, boolean decrypted) {
        this.text = text != null ? FixUtils.stripFrame(text) : "";
        this.decrypted = decrypted;
        this.fields = new Message2(this.text);
    }

    public AlertMessage(String text) {
        this(text, false);
    }

    /** The message type (tag 35). */
    public String getType() {
        return fields.getString(FixUtils.MSG_TYPE_TAG);
    }

    /** Value of the tag; the first one when it repeats; null when absent. */
    public String getValue(int tag) {
        return fields.getString(tag);
    }

    public String getField(int tag) {
        return fields.getString(tag);
    }

    public String getString(int tag) {
        return fields.getString(tag);
    }

    /**
     * The account the message is for: its account code field, else its account field.
     */
    public String getAccountCode() {
        String code = getString(app.xml.tags.AlertFieldIds.ACCOUNT_CODE.getTag());
        return code != null ? code : getString(app.xml.tags.AlertFieldIds.ACCOUNT.getTag());
    }

    /**
     * The body text: the order rules keep it as their snapshot's name (OrderKey), which
     * OrderRulesResponse.fromSnapshot parses again.
     */
    public String getAccount() {
        return text;
    }

    public Message2 getMessage() {
        return fields;
    }

    public Message2 getFields() {
        return fields;
    }

    public Message2 getEntries() {
        return fields;
    }

    public Message2 body() {
        return fields;
    }

    public Message2 getFieldMap() {
        return fields;
    }

    public Message2 getTypeKey() {
        return fields;
    }

    public Set getFieldSet() {
        return fields.keySet();
    }

    /** The body text: fields separated by FixUtils.FIELD_SEPARATOR. */
    public String getBody() {
        return text;
    }

    public String getData() {
        return text;
    }

    public String getPayload() {
        return text;
    }

    public String getContent() {
        return text;
    }

    public String getRawData() {
        return text;
    }

    public String getMessageText() {
        return text;
    }

    public String getText() {
        return text;
    }

    public String getOriginalMessage() {
        return text;
    }

    /** The body with the field separator shown as '|', for logs. */
    public String getPlainMessage() {
        return text.replace(FixUtils.FIELD_SEPARATOR, "|");
    }

    public boolean isDecrypted() {
        return decrypted;
    }

    /** The fields in wire order. */
    public List<LineEntry> getLines() {
        return fields.getMessages();
    }

    public List<LineEntry> getMessages() {
        return fields.getMessages();
    }

    public List<LineEntry> getRecords() {
        return fields.getMessages();
    }

    @Override
    public String toString() {
        return getPlainMessage();
    }
}
