/*
 * Builds the startup handshake payload that asks the bot web app to show an order ticket.
 * addPayload nests an ORDER object of the order's fields under BOT, keyed by ORIGIN_ID, and adds
 * the conid as CEX. The constructor's values are final, so the payload reflects what was passed at
 * creation. The static isNumeric and isNonBlank checks decide which order fields are written at
 * all.
 */
package app.bot;

import app.logging.StringUtils;
import app.xml.tags.PortfolioChild;

import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.util.MobileTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.NumberUtils;

import melneno.WebAppHandshake;

/**
 * Handshake carrying order parameters for the bot web app to request ticket showing.
 */
public class BotOrderCommand extends WebAppHandshake {

    /**
     * Gates the whole BOT block: when null, neither ORIGIN_ID nor ORDER is written, though CEX
     * still can be.
     */
    public final String originId;
    public final String conid;
    public final OrderDataParcelable order;

    public BotOrderCommand(String iToolVersion, String iMessageId, String iOriginId, String iConid, OrderDataParcelable iOrder) {
        super(iToolVersion, iMessageId);
        originId = iOriginId;
        conid = iConid;
        order = iOrder;
    }


    /**
     * Reports the tools the mobile client supports as the handshake's tab info.
     */
    @Override
    public JSONArray getTabInfo() {
        return MobileTool.getJSONArrayOfSupportedTools();
    }

    @Override
    public void addPayload(JSONObject iPayload) throws JSONException {
        if (originId != null) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ORIGIN_ID", originId);
            if (order != null) {
                JSONObject order_jsonObj = new JSONObject();
                String size = order.getSize();
                Boolean cash = order.isCashQuantity();

                // A non-blank size goes under CASH_SIZE only when isCashQuantity is exactly true,
                // and a null or false flag selects SIZE; for example, size "100" with cash true
                // gives CASH_SIZE "100".
                if (isNonBlank(size)) {
                    if (cash != null && cash) {
                        order_jsonObj.put("CASH_SIZE", size.toString());
                    } else {
                        order_jsonObj.put("SIZE", size.toString());
                    }
                }
                String tif = order.getTif();
                if (isNonBlank(tif)) {
                    order_jsonObj.put("TIF", tif.toString());
                }

                String lp = order.getLimitPrice();
                // Price-like fields are written only when their text parses as a number, so a
                // blank or non-numeric limit price leaves LP out rather than sending it empty.
                if (isNumeric((Object) lp)) {
                    order_jsonObj.put("LP", lp);
                }
                String dSz = order.getDisplaySize();
                if (isNonBlank(dSz)) {
                    order_jsonObj.put("DSZ", dSz);
                }

                String sp = order.getStopPrice();
                if (isNumeric((Object) sp)) {
                    order_jsonObj.put("SP", sp);
                }

                String trailPrice = order.getTrailingAmount();
                if(isNumeric((Object) trailPrice)){
                    order_jsonObj.put("TA", trailPrice);
                }
                String trailAmount = order.getTrailingUnit();
                if(isNonBlank(trailAmount)){
                    order_jsonObj.put("TU", trailAmount);
                }
                String orth = order.getOutsideRth();
                if(isNonBlank(orth)){
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so any
                    // other non-blank text such as "1" is sent as false.
                    Boolean orthBool = Boolean.parseBoolean(orth.toString());
                    order_jsonObj.put("ORTH", PortfolioChild.formatBoolean(orthBool));
                }
                String pctChange = order.getPercentChange();
                if(isNumeric((Object) pctChange)){
                    order_jsonObj.put("TT", pctChange);
                }
                String rpa = order.getRelativeOffsetAmount();
                if(isNumeric((Object) rpa)){
                    order_jsonObj.put("ROA", rpa);
                }
                String ot = order.getOrderType();
                if(isNonBlank(ot)){
                    order_jsonObj.put("OT", ot);
                }
                String rop = order.getRelativeOffsetPercent();
                if(isNumeric((Object) rop)){
                    order_jsonObj.put("ROP", rop);
                }
                String ai = order.getAllocationId();
                if(isNonBlank(ai)){
                    order_jsonObj.put("ALLOC_ID", ai);
                }
                String am = order.getAllocationMethod();
                if(isNonBlank(am)){
                    order_jsonObj.put("ALLOC_MTH", am);
                }
                String ap = order.getAllocationPercent();
                if(isNonBlank(ap)){
                    order_jsonObj.put("ALLOC_PCT", ap);
                }
                // SIDE is the one order field written without a check; concatenation with an empty
                // string turns the side into its text form.
                order_jsonObj.put("SIDE", ""+order.getSide());

                jsonObj.put("ORDER", order_jsonObj);
            }
            iPayload.put("BOT", jsonObj);
            CommonUtils2.logDebug("IBot startup: conid: " + conid + " params: " + jsonObj.toString());
        }
        // CEX depends only on conid, independently of the origin check above.
        if (conid != null) {
            iPayload.put("CEX", conid);
        }
    }

    /**
     * True when the value is non-null and NumberUtils.parseNumber returns a non-null result for
     * its text.
     */
    public static boolean isNumeric(Object lp) {
        return lp != null && NumberUtils.parseNumber(lp.toString()) != null;
    }

    /**
     * True when the value is non-null and StringUtils.isNotEmpty accepts its text.
     */
    public static boolean isNonBlank(Object object) {
        return object != null && StringUtils.isNotEmpty(object.toString());
    }

}
