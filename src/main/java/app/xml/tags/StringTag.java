package app.xml.tags;

/**
 * A field whose value is its text.
 */
public class StringTag extends AlertFieldIds.AlertField<String> {

    public StringTag(AlertFieldIds.AlertFieldType<String> type, String text) {
        super(type, text, text);
    }
}
