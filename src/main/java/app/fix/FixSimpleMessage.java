/*
 * Messages whose type is always "z"; the constructor argument is stored as a SUB_TYPE field
 * instead. The factories build the "J" and "D" variants, and the "D" variant also carries a
 * request type and an error flag.
 */
package app.fix;

import app.xml.tags.AlertFieldIds;

public class FixSimpleMessage extends FixMessage {

    public FixSimpleMessage(String msgType) {
        super("z");
        addField(AlertFieldIds.SUB_TYPE.create(msgType));
    }

    public static FixSimpleMessage createJMessage() {
        return new FixSimpleMessage("J");
    }

    public static FixSimpleMessage createCcpMessage(String rType, boolean isError) {
        FixSimpleMessage sm = new FixSimpleMessage("D");
        sm.addField(AlertFieldIds.REQUEST_TYPE.create(rType));
        sm.addField(AlertFieldIds.ERROR_FLAG.create(isError));
        return sm;
    }

    /**
     * Uses request type "ccp" with the error flag set to true.
     */
    public static FixSimpleMessage createDefaultCcpMessage() {
        return createCcpMessage("ccp", true);
    }
}
