package orders;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.FixMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;
import utils.ColumnBinding;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class OrderFieldRegistry {
    /**
     * Stores the field under its getIndex() key; a later field with the same index replaces the
     * earlier one, so the last registration wins.
     */
    public static void register(OrderField f) {
        fieldsByTag.put(f.getIndex(), f);
    }

    // Splits a multi-valued order message into one FixMessage per value index.
    public static List<FixMessage> parseFields(AlertMessage ord) {
        // Without any ORDER_ID value the message counts as holding no orders and nothing else in
        // it is read; a new mutable list is returned rather than a shared empty one.
        if (CommonUtils2.isCollectionEmpty(
                AlertUtils.getValues(AlertFieldIds.ORDER_ID.getTag(), ord.getContent()))) {
            return new ArrayList<>();
        }
        List<FixMessage> result = new ArrayList<>();
        Message2 msg = AlertUtils.toMessage(ord.getContent());
        // The casts assume the converted message has Integer keys and lists of strings as values;
        // any other type fails with ClassCastException when used.
        for (Integer tag : (Set<Integer>) msg.keySet()) {
            List<String> tagValues = (List) msg.get(tag);
            // A tag mapped to null adds no fields, though other tags may still create rows.
            if (tagValues != null) {
                for (int i = 0, size = tagValues.size(); i < size; ++i) {
                    FixMessage fixMessage;
                    // Rows are created on demand: value i goes to result[i], and since i grows by
                    // one and rows are only appended, at most one row is added per step. Example:
                    // if the first tag has two values and a later tag has three, result grows to
                    // three rows, and the third holds only fields from tags with at least three
                    // values.
                    if (result.size() < i + 1
                    ) {
                        fixMessage = new FixMessage("");
                        result.add(fixMessage);
                    } else {
                        fixMessage = result.get(i);
                    }
                    String stringValue = tagValues.get(i);
                    PortfolioChild child;
                    // The first lookup that knows the tag decides: a registered OrderField, then
                    // findFieldType, then findIntKeyDescriptor. If an OrderField is found but its
                    // findSource returns null, the value is dropped without trying the other two.
                    ColumnBinding of = fieldsByTag.get(tag);
                    if (of != null)
                        child = of.findSource(stringValue);
                    else {
                        AlertFieldIds.AlertFieldType fieldType = AlertFieldIds.findFieldType(tag);
                        if (fieldType != null)
                            child = fieldType.createChild(stringValue);
                        else {
                            AlertFieldIds.IntKeyDescriptor descriptor = AlertFieldIds.findIntKeyDescriptor(tag);
                            if (descriptor != null) {
                                child = descriptor.createChild(stringValue);
                            } else {
                                // Tags unknown to all three lookups are dropped from every row.
                                child = null;
                            }
                        }
                    }
                    if (child != null)
                        fixMessage.addField(child);
                }
            }
        }
        // Row order matches value index, so result.get(i) holds the i-th value of every tag that
        // has at least i+1 values.
        return result;
    }

    public static final OrderField orderIdColumn;
    public static final OrderField parentIdColumn;
    public static final OrderField sideColumn;
    public static final OrderField sizeColumn;
    public static final OrderField symbolColumn;
    public static final OrderField conidexColumn;
    public static final OrderField description1Column;
    public static final OrderField description2Column;
    public static final OrderField contractSortKeyColumn;
    public static final OrderField orderDetailsShortColumn;
    public static final OrderField listingExchangeColumn;
    public static final OrderField companyColumn;
    public static final OrderField securityTypeColumn;
    public static final OrderField formattedLimitPriceColumn;
    public static final OrderField formattedAuxPriceColumn;
    public static final OrderField timeInForceColumn;
    public static final OrderField descriptionColumn;
    public static final OrderField orderTimeColumn;
    public static final OrderField orderActionColumn;
    public static final OrderField orderTypeColumn;
    public static final OrderField orderSubtypeColumn;
    public static final OrderField cumFillColumn;
    public static final OrderField fgColorColumn;
    public static final OrderField bgColorColumn;
    public static final OrderField availChartPeriodsColumn;
    public static final OrderField avgPriceColumn;
    public static final OrderField lastPriceColumn;
    public static final OrderField lastPriceAltColumn;
    public static final OrderField orderStatusColumn;
    public static final OrderField haltedContractColumn;
    public static final OrderField description4Column;
    public static final OrderField bidPriceColumn;
    public static final OrderField askPriceColumn;
    public static final OrderField marketDataAvailabilityColumn;
    public static final OrderField priceRenderingHintColumn;
    public static final OrderField oiOrderActionColumn;
    public static final OrderField exitStrategyToolAvailabilityColumn;
    public static final OrderField isEventTradingColumn;
    public static final OrderField mfundBuyLegConidexColumn;
    public static final OrderField mfundBuyLegSymbolColumn;
    public static final OrderField ecSideColumn;
    public static final OrderField ecFullDescriptionColumn;
    public static final OrderField taxOptimizerIdColumn;
    public static final OrderField positionProtectConidexColumn;
    /**
     * Filled by OrderField constructors through register during class initialization; parseFields
     * reads it to resolve tags.
     */
    public static final Map<Integer, OrderField> fieldsByTag;
    /**
     * Five tags in fixed order: 49, 6, 0, 8, 10. Arrays.asList makes the list fixed-size, so add
     * or remove throws UnsupportedOperationException.
     */
    public static final List<Integer> keyTags;
    /**
     * Maps a position to a tag number over 25 entries, e.g. position 0 holds 8 and position 24
     * holds 67; it is a view over the array built in the static block.
     */
    public static final List<Integer> tagsByIndex;
    /**
     * Each tagN holds N, and tag11Alias repeats 11. These are blank finals assigned in the static
     * block, so each must be assigned there exactly once for the class to compile.
     */
    public static final Integer tag33;
    public static final Integer tag34;
    public static final Integer tag37;
    public static final Integer tag38;
    public static final Integer tag44;
    public static final Integer tag45;
    public static final Integer tag46;
    public static final Integer tag48;
    public static final Integer tag50;
    public static final Integer tag51;
    public static final Integer tag52;
    public static final Integer tag53;
    public static final Integer tag54;
    public static final Integer tag55;
    public static final Integer tag56;
    public static final Integer tag57;
    public static final Integer tag58;
    public static final Integer tag59;
    public static final Integer tag60;
    public static final Integer tag61;
    public static final Integer tag62;
    public static final Integer tag65;
    public static final Integer tag66;
    public static final Integer tag67;
    public static final Integer tag49;
    public static final Integer tag1;
    public static final Integer tag0;
    public static final Integer tag2;
    public static final Integer tag3;
    public static final Integer tag4;
    public static final Integer tag5;
    public static final Integer tag6;
    public static final Integer tag7;
    public static final Integer tag8;
    public static final Integer tag9;
    public static final Integer tag10;
    public static final Integer tag11;
    public static final Integer tag12;
    public static final Integer tag13;
    public static final Integer tag18;
    public static final Integer tag19;
    public static final Integer tag20;
    public static final Integer tag21;
    public static final Integer tag11Alias;
    public static final Integer tag23;
    public static final Integer tag24;
    public static final Integer tag25;
    public static final Integer tag26;
    public static final Integer tag27;
    public static final Integer tag29;
    public static final Integer tag32;
    /**
     * The tags under their one-character names, the digits 0-9, a-z, A-Z counting 0 to 61: a is 10,
     * z is 35, A is 36 and Y is 60.
     */
    public static final Integer tagLowerA = 10;
    public static final Integer tagLowerB = 11;
    public static final Integer tagLowerC = 12;
    public static final Integer tagLowerD = 13;
    public static final Integer tagLowerE = 14;
    /**
     * Values follow the letter's position: g is 10+6 = 16, skipping f at 15, which has no constant
     * here.
     */
    public static final Integer tagLowerG = 16;
    public static final Integer tagLowerI = 18;
    public static final Integer tagLowerJ = 19;
    public static final Integer tagLowerK = 20;
    public static final Integer tagLowerL = 21;
    public static final Integer tagLowerM = 22;
    public static final Integer tagLowerN = 23;
    public static final Integer tagLowerT = 29;
    public static final Integer tagLowerW = 32;
    /**
     * The one-character constants share values with the numbered ones, e.g. tagLowerX and tag33
     * are both 33, and tagUpperY and tag60 are both 60.
     */
    public static final Integer tagLowerX = 33;
    public static final Integer tagLowerY = 34;
    /**
     * Upper-case letters continue from 36, so E is 36+4 = 40 and V is 36+21 = 57.
     */
    public static final Integer tagUpperE = 40;
    public static final Integer tagUpperF = 41;
    public static final Integer tagUpperG = 42;
    public static final Integer tagUpperI = 44;
    public static final Integer tagUpperJ = 45;
    public static final Integer tagUpperV = 57;
    public static final Integer tagUpperW = 58;
    public static final Integer tagUpperY = 60;
    /** The status fields that order lists of one contract add to their request: A(ctive) and P(ending). */
    public static final Integer STATUS_ACTIVE = 36;
    /**
     * By the same counting P is 36+15 = 51.
     */
    public static final Integer STATUS_PENDING = 51;
    static {
        // Holds positions 0 to 24; every slot is assigned below before Arrays.asList wraps the
        // array without copying it.
        Integer[] byIndex = new Integer[25];
        tag0 = 0;
        tag1 = 1;
        tag2 = 2;
        tag3 = 3;
        tag4 = 4;
        tag5 = 5;
        tag6 = 6;
        tag7 = 7;
        tag8 = 8;
        tag9 = 9;
        tag10 = 10;
        tag11 = 11;
        tag12 = 12;
        tag13 = 13;
        tag18 = 18;
        tag19 = 19;
        tag20 = 20;
        tag21 = 21;
        // Refers to the same Integer object as tag11, not a separate number.
        tag11Alias = tag11;
        tag23 = 23;
        tag24 = 24;
        tag25 = 25;
        tag26 = 26;
        tag27 = 27;
        tag29 = 29;
        tag32 = 32;
        tag33 = 33;
        tag34 = 34;
        tag37 = 37;
        tag38 = 38;
        tag44 = 44;
        tag45 = 45;
        tag46 = 46;
        tag48 = 48;
        tag49 = 49;
        tag50 = 50;
        tag51 = 51;
        tag52 = 52;
        tag53 = 53;
        tag54 = 54;
        tag55 = 55;
        tag56 = 56;
        tag57 = 57;
        tag58 = 58;
        tag59 = 59;
        tag60 = 60;
        tag61 = 61;
        tag62 = 62;
        tag65 = 65;
        tag66 = 66;
        tag67 = 67;
        // Must run before the first new OrderField, since each constructor calls register, which
        // puts into this map; placed later, class initialization fails with a
        // NullPointerException.
        fieldsByTag = new HashMap<>();
        // Each new OrderField registers itself as a side effect, so no separate put is needed
        // here.
        orderIdColumn = new OrderField("order id", AlertFieldIds.ORDER_ID);
        parentIdColumn = new OrderField("parent id", AlertFieldIds.PARENT_ID);
        sideColumn = new OrderField("side", AlertFieldIds.SIDE);
        sizeColumn = new OrderField("size", AlertFieldIds.SIZE);
        symbolColumn = new OrderField("symbol", AlertFieldIds.SYMBOL);
        conidexColumn = new OrderField("conidex", AlertFieldIds.CONIDEX);
        description1Column = new OrderField("description1", AlertFieldIds.DESCRIPTION1);
        description2Column = new OrderField("description2", AlertFieldIds.DESCRIPTION2);
        contractSortKeyColumn = new OrderField("contract_sort_key", AlertFieldIds.CONTRACT_SORT_KEY);
        orderDetailsShortColumn = new OrderField("order_details_short", AlertFieldIds.ORDER_DETAILS_SHORT);
        listingExchangeColumn = new OrderField("listingExchange", AlertFieldIds.LISTING_EXCHANGE);
        companyColumn = new OrderField("company", AlertFieldIds.COMPANY);
        securityTypeColumn = new OrderField("security type", AlertFieldIds.SECURITY_TYPE);
        formattedLimitPriceColumn = new OrderField("formatted limit price", AlertFieldIds.FORMATTED_LIMIT_PRICE);
        formattedAuxPriceColumn = new OrderField("formatted aux price", AlertFieldIds.FORMATTED_AUX_PRICE);
        timeInForceColumn = new OrderField("time in force", AlertFieldIds.TIME_IN_FORCE);
        descriptionColumn = new OrderField("description", AlertFieldIds.DESCRIPTION);
        orderTimeColumn = new OrderField("order time", AlertFieldIds.ORDER_TIME);
        orderActionColumn = new OrderField("order action", AlertFieldIds.ORDER_ACTION);
        orderTypeColumn = new OrderField("order type", AlertFieldIds.ORDER_TYPE);
        orderSubtypeColumn = new OrderField("order subtype", AlertFieldIds.ORDER_SUBTYPE);
        cumFillColumn = new OrderField("cum fill", AlertFieldIds.CUM_FILL);
        fgColorColumn = new OrderField("fg color", AlertFieldIds.FG_COLOR);
        bgColorColumn = new OrderField("bg color", AlertFieldIds.BG_COLOR);
        availChartPeriodsColumn = new OrderField("avail chart periods", AlertFieldIds.AVAIL_CHART_PERIODS);
        avgPriceColumn = new OrderField("avg price", AlertFieldIds.AVG_PRICE);
        lastPriceColumn = new OrderField("last price", AlertFieldIds.LAST_PRICE);
        // Shares the description "last price" with lastPriceColumn but binds LAST_PRICE_ALT, so
        // the two are separate map entries unless their indexes coincide.
        lastPriceAltColumn = new OrderField("last price", AlertFieldIds.LAST_PRICE_ALT);
        orderStatusColumn = new OrderField("order status", AlertFieldIds.ORDER_STATUS);
        haltedContractColumn = new OrderField("halted contract", AlertFieldIds.HALTED_CONTRACT);
        description4Column = new OrderField("description4", AlertFieldIds.DESCRIPTION4);
        bidPriceColumn = new OrderField("bid_price", AlertFieldIds.BID_PRICE);
        askPriceColumn = new OrderField("ask_price", AlertFieldIds.ASK_PRICE);
        marketDataAvailabilityColumn = new OrderField("market_data_availability", AlertFieldIds.MARKET_DATA_AVAILABILITY);
        priceRenderingHintColumn = new OrderField("price_rendering_hint", AlertFieldIds.PRICE_RENDERING_HINT);
        oiOrderActionColumn = new OrderField("oi_order_action", AlertFieldIds.OI_ORDER_ACTION);
        exitStrategyToolAvailabilityColumn = new OrderField("exit_strategy_tool_availability", AlertFieldIds.EXIT_STRATEGY_TOOL_AVAILABILITY);
        isEventTradingColumn = new OrderField("is_event_trading", AlertFieldIds.IS_EVENT_TRADING);
        mfundBuyLegConidexColumn = new OrderField("mfund_buy_leg_conidex", AlertFieldIds.MFUND_BUY_LEG_CONIDEX);
        mfundBuyLegSymbolColumn = new OrderField("mfund_buy_leg_symbol", AlertFieldIds.MFUND_BUY_LEG_SYMBOL);
        ecSideColumn = new OrderField("ec_side", AlertFieldIds.EC_SIDE);
        ecFullDescriptionColumn = new OrderField("ec_full_description", AlertFieldIds.EC_FULL_DESCRIPTION);
        taxOptimizerIdColumn = new OrderField("tax_optimizer_id", AlertFieldIds.TAX_OPTIMIZER_ID);
        positionProtectConidexColumn = new OrderField("position_protect_conidex", AlertFieldIds.POSITION_PROTECT_CONIDEX);
        // Built after the tagN fields are assigned above; reading them earlier would put nulls in
        // the list.
        keyTags = Arrays.asList(tag49, tag6, tag0, tag8, tag10);
        // Positions are not in tag order: position 1 holds 4, position 5 holds 11, and positions
        // 20 and 21 hold 61 then 60.
        byIndex[0] = tag8;
        byIndex[1] = tag4;
        byIndex[2] = tag32;
        byIndex[3] = tag26;
        byIndex[4] = tag3;
        byIndex[5] = tag11;
        byIndex[6] = tag48;
        byIndex[7] = tag33;
        byIndex[8] = tag34;
        byIndex[9] = tag51;
        byIndex[10] = tag52;
        byIndex[11] = tag53;
        byIndex[12] = tag54;
        byIndex[13] = tag55;
        byIndex[14] = tag56;
        byIndex[15] = tag57;
        byIndex[16] = tag58;
        byIndex[17] = tag59;
        byIndex[18] = tag20;
        byIndex[19] = tag37;
        byIndex[20] = tag61;
        byIndex[21] = tag60;
        byIndex[22] = tag38;
        byIndex[23] = tag25;
        byIndex[24] = tag67;
        // The list reads through to byIndex; set changes both, and the size stays 25.
        tagsByIndex = Arrays.asList(byIndex);

    }

}
