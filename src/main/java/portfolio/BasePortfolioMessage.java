package portfolio;

import app.fix.AlertMessage;

/**
 * A portfolio message whose rows are kept together with the request that they answer.
 */
public abstract class BasePortfolioMessage extends PortfolioMessage {

    public BasePortfolioMessage(AlertMessage msg, int[] tags) {
        super(msg, tags);
    }

    public AlertMessage getRequest() {
        return request;
    }
}
