/*
 * Holds a field's tag type and its wire text, and writes them into a StringBuffer through the
 * type's append. The getters return the constructor's values as given, and each write method here
 * ends in writeTag.
 */
package app.xml.tags;

/**
 * A field held as its tag description and wire text.
 */
public class BaseTagWriter extends PortfolioChild {
    private final AlertFieldIds.AlertFieldType<?> tagDescription;
    private final String text;

    public BaseTagWriter(AlertFieldIds.AlertFieldType<?> tagDescription, String text) {
        this.tagDescription = tagDescription;
        this.text = text;
    }

    public AlertFieldIds.AlertFieldType<?> getTagDescription() {
        return tagDescription;
    }

    @Override
    public AlertFieldIds.AlertFieldType<?> getType() {
        return tagDescription;
    }

    @Override
    public String getValue() {
        return text;
    }

    public String getStringValue() {
        return text;
    }

    @Override
    public void appendTo(StringBuffer sb) {
        appendTo(sb, text);
    }

    public void writeTo(StringBuffer sb) {
        appendTo(sb);
    }

    /**
     * Writes the given value under this field's tag instead of the stored text;
     * appendTo(StringBuffer) passes text.
     */
    public void appendTo(StringBuffer buffer, String value) {
        writeTag(buffer, tagDescription, value);
    }

    /**
     * Subclasses can override this single point to change how every write of this class is done.
     */
    protected void writeTag(StringBuffer buffer, AlertFieldIds.AlertFieldType<?> tag, String value) {
        tag.append(buffer, value);
    }
}
