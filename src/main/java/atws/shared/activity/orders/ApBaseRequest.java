package atws.shared.activity.orders;

import app.fix.FixMessage;

abstract public class ApBaseRequest extends FixMessage {
    /** Field text already encoded for the wire, written after the fields; null when unset. */
    public String requestBody;

    public ApBaseRequest() {
        super("ap");
    }

    public void setRequestBody(String encodedBody) {
        requestBody = encodedBody;
    }

    @Override
    public void appendExtra(StringBuffer sb) {
        if (requestBody != null) {
            sb.append(requestBody);
        }
    }
}
