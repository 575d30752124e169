package contract.clarification;

import app.logging.StringUtils;

/**
 * The details of a contract clarification, read from its JSON with Gson: the texts that explain
 * the order type and the time in force, and an optional action (a label and the URL it opens).
 */
public class ColorScheme {
    public String orderType;
    public String timeInForce;
    public String actionLabel;
    public String actionUrl;

    /** The details offer an action: both its label and its URL are there. */
    public boolean getHasAction() {
        return StringUtils.isNotEmpty(actionLabel) && StringUtils.isNotEmpty(actionUrl);
    }
}
