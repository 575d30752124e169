package app.alert;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;
import orders.OrderRecord;
import text.TextUtil;
import utils.StringUtils;

public class AlertOrder extends OrderRecord {

    public AlertOrder(FixMessage rec) {
        super(rec);
    }

    public Boolean isHidden() {
        return AlertFieldIds.ACTIVE.get(getRecord());
    }

    public Boolean isTakeProfit() {
        return AlertFieldIds.EXPIRED.get(getRecord());
    }

    public Boolean isStopLoss() {
        return AlertFieldIds.OUTSIDE_RTH.get(getRecord());
    }

    public String getSecurityKey() {
        return AlertFieldIds.SECURITY_KEY.get(getRecord());
    }

    public String getSymbolName() {
        // A missing name becomes "" before escape decoding.
        return StringUtils.decodeEscapes(TextUtil.notNull(AlertFieldIds.NAME.get(getRecord())));
    }
}
