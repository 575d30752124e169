/*
 * Routes each AlertMessage reply to a DetailsListener. A reply with no details flag and an empty
 * listing exchange goes to onText as its error text. Otherwise a reply with a company name field
 * is parsed into ContractDetails for onReply, and anything else is only logged as a warning.
 */
package app.contracts;

import app.callbacks.DataCallback;

import app.fix.AlertMessage;

import app.logging.StringUtils;

import app.xml.tags.AlertFieldIds;

import utils.CommonUtils2;

public class ReplyHandler implements DataCallback {
    public final DetailsListener handler;

    public ReplyHandler(DetailsListener listener) {
        handler = listener;
    }

    @Override
    public void onReply(AlertMessage msg) {
        String sectype = AlertFieldIds.COMPANY_NAME.value(msg.body());
        String slistingExchange = AlertFieldIds.LISTING_EXCHANGE.value(msg.body());
        if (!AlertFieldIds.HAS_DETAILS.value(msg.body()) && StringUtils.isEmpty(slistingExchange)) {
            handler.onText(AlertFieldIds.ERROR_TEXT.value(msg.body()));
        } else if (sectype != null) {
            handler.onReply(ContractDetails.fromMessage(msg));
        } else {
            CommonUtils2.logWarning("can't recognize response [" + msg + ']');
        }
    }
}
