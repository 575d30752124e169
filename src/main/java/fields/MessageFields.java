/*
 * Re-exports four alert reply field descriptors from AlertFieldIds under local names, and each
 * constant refers to the same object as its source.
 */
package fields;

import app.xml.tags.AlertFieldIds;

/**
 * The fields of the replies to alert requests.
 */
public final class MessageFields {

    /**
     * Named ALERT_ID here, although its source is AlertFieldIds.ID.
     */
    public static final AlertFieldIds.LongFieldDescriptor ALERT_ID = AlertFieldIds.ID;
    public static final AlertFieldIds.BooleanField SUCCESS = AlertFieldIds.SUCCESS;
    public static final AlertFieldIds.IntKeyDescriptor TEXT = AlertFieldIds.TEXT;
    public static final AlertFieldIds.IntKeyDescriptor STATUS = AlertFieldIds.STATUS;

    private MessageFields() {
    }
}
