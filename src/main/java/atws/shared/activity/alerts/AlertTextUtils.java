/*
 * Builds an alert's display text from a leading text, a body and an attribute.
 */
package atws.shared.activity.alerts;

import app.logging.StringUtils;

public abstract class AlertTextUtils {

    public static String joinAlertText(String alertTx, String tx, String alertAttr) {
        // For example, ("Price", "above 5", "GTC") gives "Price above 5 GTC". A body that already
        // contains alertTx replaces it.
        alertTx = StringUtils.isEmpty(tx) ? alertTx : (StringUtils.isNotEmpty(alertTx) && !tx.contains(alertTx)) ? alertTx + " " + tx : tx;
        alertTx = StringUtils.isNotEmpty(alertAttr) ? String.join(" ", StringUtils.nullToEmpty(alertTx), alertAttr) : alertTx;
        return alertTx;
    }
}
