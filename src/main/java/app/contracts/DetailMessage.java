/*
 * Builds outbound messages of type "h" whose extra fields come entirely from a RequestBuilder,
 * written through its appendTo.
 */
package app.contracts;

import app.fix.FixMessage;

public abstract class DetailMessage extends FixMessage {
    public DetailMessage() {
        super("h");
    }

    /**
     * The builder is captured by reference, not copied, so changes made to it after create are
     * seen when appendExtra runs.
     */
    public static FixMessage create(final RequestBuilder builder) {
        FixMessage request = new DetailMessage() {
            @Override
            public void appendExtra(final StringBuffer buffer) {
                builder.appendTo(buffer);
            }
        };
        request.addNewId();
        return request;
    }

}
