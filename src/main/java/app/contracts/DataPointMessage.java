/*
 * Builds outbound messages of type "dp" that carry an account, a title and an optional extra
 * field.
 */
package app.contracts;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

public abstract class DataPointMessage extends FixMessage {
    public DataPointMessage() {
        super("dp");
    }

    /**
     * The anonymous subclass captures the three arguments and writes them in appendExtra. A null
     * extra leaves the field out entirely instead of writing an empty value. addNewId is called
     * before the message is returned.
     */
    public static FixMessage create(final String account, final String title, final String extra) {
        FixMessage request = new DataPointMessage() {
            @Override
            public void appendExtra(final StringBuffer buffer) {
                AlertFieldIds.ACCOUNT.append(buffer, account);
                AlertFieldIds.TITLE.append(buffer, title);
                if (extra != null) {
                    AlertFieldIds.EXTRA.append(buffer, extra);
                }
            }
        };
        request.addNewId();
        return request;
    }
}
