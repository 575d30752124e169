/*
 * Tag writer that writes its tag description with the given value into the buffer.
 */
package app.xml.tags

import app.xml.tags.AlertFieldIds.AlertFieldType

internal class TagDescriptionWriter(tagDescription: AlertFieldType<*>, text: String?) : BaseTagWriter(tagDescription, text) {

    public override fun appendTo(buffer: StringBuffer, value: String?) {
        writeTag(buffer, tagDescription, value)
    }
}
