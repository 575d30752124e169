package app.alert;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;
import text.TextUtil;
import utils.StringUtils;

import java.util.List;

public class AlertMessage extends FixMessage {

    public final AlertInfo alert;

    public AlertMessage() {
        this(null);
    }

    public AlertMessage(AlertInfo alert) {
        super("t");
        this.alert = alert;
    }

    /**
     * The accounts list must hold Long values, because each element is cast to Long when the
     * message is written. isStopLoss goes into the OUTSIDE_RTH field.
     */
    public static AlertMessage ofAccounts(final List accounts, final boolean isStopLoss) {
        AlertMessage ofAccounts = new AlertMessage() {
            @Override
            public void appendExtra(StringBuffer str) {
                AlertFieldIds.REQUEST_TYPE.append(str, "a");
                AlertFieldIds.OUTSIDE_RTH.append(str, isStopLoss);
                for (Long id : (List<Long>) accounts) {
                    AlertFieldIds.ID.appendLong(str, id);
                }
            }
        };
        ofAccounts.addNewId();
        return ofAccounts;
    }

    /**
     * Create message for mobile alert request.
     * @param conid       contract id
     * @return message object
     * */
    public static AlertMessage ofConid(Long conid, boolean isStopLoss) {
        return ofConidAndTool(conid, isStopLoss, null);
    }

    /**
    * create request for contract. note, that tool id could be null if not applicable
    */
    public static AlertMessage ofConidAndTool(final Long conid, final boolean isStopLoss, final Long toolId) {
        AlertMessage amessage = new AlertMessage() {
            @Override
            public void appendExtra(StringBuffer str) {
                AlertFieldIds.REQUEST_TYPE.append(str, "d");
                AlertFieldIds.REQUEST_MODE.append(str, isStopLoss ? 'S' : 'Q');
                if(conid != null) {
                    AlertFieldIds.ID.appendLong(str, conid);
                }
                if (toolId != null) {
                    AlertFieldIds.TOOL_ID.append(str, toolId.toString());
                }
            }
        };

        amessage.addNewId();
        return amessage;
    }

    public static AlertMessage ofSymbol(final String symbol) {
        AlertMessage msg = new AlertMessage() {
            @Override
            public void appendExtra(StringBuffer str) {
                AlertFieldIds.REQUEST_TYPE.append(str, "l");
                // The symbol is written into the ACCOUNT field.
                AlertFieldIds.ACCOUNT.append(str, symbol);
            }
        };
        msg.addNewId();
        return msg;
    }


    public static AlertMessage ofConids(final List<Long> conids) {
        AlertMessage alertMessage = new AlertMessage() {
            @Override
            public void appendExtra(StringBuffer str) {
                AlertFieldIds.REQUEST_TYPE.append(str, "c");
                for (Long conid : conids) {
                    AlertFieldIds.ID.appendLong(str, conid);
                }
            }
        };
        alertMessage.addNewId();
        return alertMessage;
    }

    /*
    creates a request by tool id, without a conid
     */
    public static AlertMessage ofTool(Long toolId, boolean includeSelStopOrders) {
        return ofConidAndTool(null, includeSelStopOrders, toolId);
    }

    public static AlertMessage ofAlert(AlertInfo ntf) {
        AlertMessage m = new AlertMessage(ntf);
        m.addNewId();
        return m;
    }

    @Override
    public String resolveValue(String value) {
        if (needsResolution()) {
            String symbol = AlertFieldIds.SYMBOL_FILTER.get(this);
            // Symbol source order: the message's own non-empty SYMBOL_FILTER, then the wrapped
            // alert's filter, otherwise the empty field value as it was read.
            symbol = TextUtil.isEmpty(symbol) ? alert != null ? alert.getSymbolFilter() : symbol : symbol;
            value = StringUtils.replaceEncoded(value, symbol);
        }
        return value;
    }

    @Override
    public void appendExtra(StringBuffer message) {
        // Writes the base fields first, then request type 's', then the alert's fields, leaving
        // out its id when the alert is merged.
        super.appendExtra(message);
        AlertFieldIds.REQUEST_TYPE.append(message, "s");
        if (alert != null) {
            alert.serialize(message, !alert.isMerged());
        }
    }

    @Override
    public boolean needsResolution() {
        Object requestSymbol = AlertFieldIds.SYMBOL_FILTER.get(this);
        return  requestSymbol != null || (alert != null && TextUtil.isNotEmpty(alert.getSymbolFilter()));
    }
}
