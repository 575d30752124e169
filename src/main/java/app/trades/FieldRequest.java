/*
 * Builds a request for chosen fields of one execution. createRequest adds a new id, the execution
 * id, the flag set encoded as a base64 tag bitmask, and the execution reference. isSynchronous
 * always returns true, and format falls back to the debug string built from the prefix.
 */
package app.trades;

import app.impact.icons.FlagSet;
import app.impact.icons.TagBitmask;
import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public class FieldRequest extends FixMessage {

    public FieldRequest() {
        super("k");
    }

    public static FixMessage createRequest(String executionId, String cqcInstId, FlagSet fieldSet) {
        FieldRequest fieldRequest = new FieldRequest();
        fieldRequest.addNewId();
        fieldRequest.addField(AlertFieldIds.executionId.create(executionId));
        // The flag set is converted to a TagBitmask first and then base64-encoded, so the whole
        // selection travels as one text field.
        TagBitmask tagBitmask = TagBitmask.fromFlags(fieldSet);
        fieldRequest.addField(AlertFieldIds.tmTagBitmaskData.create(TagBitmask.toBase64(tagBitmask)));
        fieldRequest.addField(AlertFieldIds.executionReference.create(cqcInstId));
        return fieldRequest;
    }

    @Override
    public String format(String prefix) {
        return buildDebugString(prefix);
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

}
