/*
 * Holds the fixed set of order columns and copies their values from an incoming alert message into
 * an OrderMessage. Each OrderColumn constructor appends itself to the shared columns list, so
 * declaring a static field here is all it takes to add a column. fillOrder then walks that list in
 * declaration order, looks up each column's field id in the parsed message data and adds a parsed
 * value to the order. Columns are static and the list is never cleared, so it only grows for the
 * life of the class.
 */
package orders;

import java.util.Hashtable;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.xml.tags.AlertFieldIds;
import utils.PipeVector;

public abstract class OrderColumns {

    /**
     * Declared before every column field on purpose: Java runs static initializers in textual
     * order, and each OrderColumn constructor below calls addColumn, which would meet a null list
     * if this line came later.
     */
    public static final PipeVector columns = new PipeVector();

    /**
     * Registration order equals the order of these declarations, and fillOrder adds fields to the
     * order in that same order. If some other class constructs an OrderColumn before this class is
     * loaded, the addColumn call first triggers loading here, so all built-in columns are listed
     * ahead of that outside column.
     */
    public static final OrderColumn orderId = new OrderColumn("order id", AlertFieldIds.ORDER_ID);
    public static final OrderColumn conidex = new OrderColumn("conidex", AlertFieldIds.CONIDEX);
    public static final OrderColumn symbol = new OrderColumn("symbol", AlertFieldIds.SYMBOL);
    public static final OrderColumn side = new OrderColumn("side", AlertFieldIds.SIDE);
    public static final OrderColumn description1 = new OrderColumn("description1", AlertFieldIds.DESCRIPTION1);
    public static final OrderColumn description2 = new OrderColumn("description2", AlertFieldIds.DESCRIPTION2);
    public static final OrderColumn listingExchange = new OrderColumn("listingExchange", AlertFieldIds.LISTING_EXCHANGE);
    public static final OrderColumn optionAccount = new OrderColumn("option_acct", AlertFieldIds.OPTION_ACCT);
    public static final OrderColumn company = new OrderColumn("company", AlertFieldIds.COMPANY);
    public static final OrderColumn size = new OrderColumn("size", AlertFieldIds.SIZE);
    public static final OrderColumn cashQuantity = new OrderColumn("cash quantity", AlertFieldIds.CASH_QUANTITY);
    public static final OrderColumn totalSize = new OrderColumn("total size", AlertFieldIds.TOTAL_SIZE);
    public static final OrderColumn totalCashSize = new OrderColumn("total cash size", AlertFieldIds.TOTAL_CASH_SIZE);
    public static final OrderColumn display = new OrderColumn("display", AlertFieldIds.DISPLAY);
    public static final OrderColumn account = new OrderColumn("account", AlertFieldIds.ACCOUNT);
    public static final OrderColumn type = new OrderColumn("type", AlertFieldIds.ORDER_TYPE);
    public static final OrderColumn limit = new OrderColumn("limit", AlertFieldIds.LIMIT_PRICE);
    public static final OrderColumn stop = new OrderColumn("stop", AlertFieldIds.STOP_PRICE);
    public static final OrderColumn offsetAmount = new OrderColumn("offset amt", AlertFieldIds.OFFSET_AMOUNT);
    public static final OrderColumn offsetPercent = new OrderColumn("offset pct", AlertFieldIds.OFFSET_PERCENT);
    public static final OrderColumn trailingAmount = new OrderColumn("trailing amt", AlertFieldIds.TRAILING_AMOUNT);
    public static final OrderColumn trailingAmountUnit = new OrderColumn("trailing amt unit", AlertFieldIds.TRAILING_AMOUNT_UNIT);
    public static final OrderColumn cumFill = new OrderColumn("cum fill", AlertFieldIds.CUM_FILL);
    public static final OrderColumn sizeAndFills = new OrderColumn("size and fills", AlertFieldIds.SIZE_AND_FILLS);
    public static final OrderColumn ordStatus = new OrderColumn("ord status", AlertFieldIds.ORDER_STATUS);
    public static final OrderColumn ordStatusDescription = new OrderColumn("ord status description", AlertFieldIds.ORDER_STATUS_DESCRIPTION);
    public static final OrderColumn tif = new OrderColumn("tif", AlertFieldIds.TIF);
    public static final OrderColumn startTime = new OrderColumn("start time", AlertFieldIds.START_TIME);
    public static final OrderColumn endTime = new OrderColumn("end time", AlertFieldIds.END_TIME);
    public static final OrderColumn fgColor = new OrderColumn("fg color", AlertFieldIds.FG_COLOR);
    public static final OrderColumn bgColor = new OrderColumn("bg color", AlertFieldIds.BG_COLOR);
    public static final OrderColumn notEditable = new OrderColumn("not editable", AlertFieldIds.NOT_EDITABLE);
    public static final OrderColumn cannotCancel = new OrderColumn("cannot cancel", AlertFieldIds.CANNOT_CANCEL);
    public static final OrderColumn outsideRth = new OrderColumn("outside rth", AlertFieldIds.OUTSIDE_RTH);
    public static final OrderColumn securityType = new OrderColumn("security type", AlertFieldIds.SECURITY_TYPE);
    public static final OrderColumn availChartPeriods = new OrderColumn("avail chart periods", AlertFieldIds.AVAIL_CHART_PERIODS);
    public static final OrderColumn orderActive = new OrderColumn("order active", AlertFieldIds.ORDER_ACTIVE);
    public static final OrderColumn parentOrderId = new OrderColumn("parent_order_id", AlertFieldIds.PARENT_ORDER_ID);
    public static final OrderColumn lmtPriceOffset = new OrderColumn("lmt price offset", AlertFieldIds.LMT_PRICE_OFFSET);
    public static final OrderColumn workingIndicator = new OrderColumn("working indicator", AlertFieldIds.WORKING_INDICATOR);
    /**
     * This column takes its name from the field type itself instead of a fixed string, so its name
     * follows whatever getName returns for KEY_ID.
     */
    public static final OrderColumn dynamicKey = new OrderColumn(AlertFieldIds.KEY_ID.getName(), AlertFieldIds.KEY_ID);
    public static final OrderColumn allocationMethod = new OrderColumn("allocation method", AlertFieldIds.ALLOCATION_METHOD);
    public static final OrderColumn allocationPercentage = new OrderColumn("allocation percentage", AlertFieldIds.ALLOCATION_PERCENTAGE);
    public static final OrderColumn orderSubtype = new OrderColumn("order subtype", AlertFieldIds.ORDER_SUBTYPE);
    public static final OrderColumn algoAttributes = new OrderColumn("algo attributes", AlertFieldIds.ALGO_ATTRIBUTES);
    public static final OrderColumn editableFields = new OrderColumn("editable fields", AlertFieldIds.EDITABLE_FIELDS);
    public static final OrderColumn usePriceManagementAlgo = new OrderColumn("use price management algo", AlertFieldIds.USE_PRICE_MANAGEMENT_ALGO);
    public static final OrderColumn manualOrderTime = new OrderColumn("manual_order_time", AlertFieldIds.MANUAL_ORDER_TIME);
    public static final OrderColumn orderDescription = new OrderColumn("order_description", AlertFieldIds.ORDER_DESCRIPTION);
    public static final OrderColumn orderDescriptionWithContract = new OrderColumn("order_description_with_contract", AlertFieldIds.ORDER_DESCRIPTION_WITH_CONTRACT);
    public static final OrderColumn orderCurrency = new OrderColumn("order_currency", AlertFieldIds.ORDER_CURRENCY);
    public static final OrderColumn decisionMaker = new OrderColumn("decision_maker", AlertFieldIds.DECISION_MAKER);
    public static final OrderColumn hasManualOrderTimeUi = new OrderColumn("has_manual_order_time_ui", AlertFieldIds.HAS_MANUAL_ORDER_TIME_UI);
    public static final OrderColumn muniComplianceStr = new OrderColumn("muni_compliance_str", AlertFieldIds.MUNI_COMPLIANCE_STR);
    public static final OrderColumn orderOrigin = new OrderColumn("order_origin", AlertFieldIds.ORDER_ORIGIN);
    public static final OrderColumn ocaGroupId = new OrderColumn("oca_group_id", AlertFieldIds.OCA_GROUP_ID);
    public static final OrderColumn childrenOrderIds = new OrderColumn("children_order_ids", AlertFieldIds.CHILDREN_ORDER_IDS);
    public static final OrderColumn exitStrategyChartDescription = new OrderColumn("exit_strategy_chart_description", AlertFieldIds.EXIT_STRATEGY_CHART_DESCRIPTION);
    public static final OrderColumn exitStrategyToolAvailability = new OrderColumn("exit_strategy_tool_availability", AlertFieldIds.EXIT_STRATEGY_TOOL_AVAILABILITY);
    public static final OrderColumn allowDuplicateOpposite = new OrderColumn("allow_duplicate_opposite", AlertFieldIds.ALLOW_DUPLICATE_OPPOSITE);
    public static final OrderColumn algoStrategy = new OrderColumn("algo_strategy", AlertFieldIds.ALGO_STRATEGY);
    public static final OrderColumn algoStrategyParams = new OrderColumn("algo_strategy_params", AlertFieldIds.ALGO_STRATEGY_PARAMS);
    public static final OrderColumn tifDuration = new OrderColumn("tif_duration", AlertFieldIds.TIF_DURATION);
    public static final OrderColumn isEventTrading = new OrderColumn("is_event_trading", AlertFieldIds.IS_EVENT_TRADING);
    public static final OrderColumn orderJsonPayload = new OrderColumn("order_json_payload", AlertFieldIds.ORDER_JSON_PAYLOAD);
    public static final OrderColumn taxOptimizerId = new OrderColumn("tax_optimizer_id", AlertFieldIds.TAX_OPTIMIZER_ID);
    public static final OrderColumn positionProtectConidex = new OrderColumn("position_protect_conidex", AlertFieldIds.POSITION_PROTECT_CONIDEX);

    /**
     * Called from the OrderColumn constructor, including during this class's own static
     * initialization; anything calling it from several threads relies on PipeVector for any
     * locking.
     */
    public static void addColumn(OrderColumn column) {
        columns.add(column);
    }

    /**
     * Does not remove or replace fields already on the order; it only adds, so calling it twice on
     * the same order adds matching fields a second time.
     */
    public static void fillOrder(AlertMessage m, OrderMessage order) {
        // The lookup below expects this table to map Integer field ids to PipeVector lists of raw
        // string values.
        Hashtable table = AlertUtils.parseFields(m.getData());

        for (int n = 0, len = columns.size(); n < len; n++) {
            OrderColumn column = (OrderColumn) columns.get(n);
            // A column whose id is absent from the message gets null here and is skipped, so
            // missing fields leave the order untouched.
            PipeVector values = (PipeVector) table.get(new Integer(column.getFieldId()));
            // Only a field that appears exactly once is copied. For example, a single symbol value
            // "ABC" adds a symbol field parsed from "ABC", while a field sent twice gives a list
            // of size 2 and is left out entirely.
            if (values != null && values.size() == 1) {
                order.addField(column.createValue((String) values.get(0)));
            }
        }
    }
}
