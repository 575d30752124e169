package atws.shared.activity.orders;

import app.fix.FixMessage;

abstract public class ApBaseRequest extends FixMessage {
    public ApBaseRequest() {
        super("ap");
    }
}
