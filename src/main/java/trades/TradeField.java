/*
 * Maps each trade field to its AlertFieldIds.AlertFieldType descriptor, which carries the tag
 * number used in the trades messages. description() returns the descriptor of a constant.
 * getByTagId goes the other way: it scans the constants to find the one whose descriptor has a
 * given tag.
 */
package trades;

import app.xml.tags.AlertFieldIds;

/**
 * The fields of a trade (an execution) as the trades messages carry them, each with the field
 * that reads and writes it.
 */
public enum TradeField {
    /**
     * Declaration order is the order values() returns, and therefore the order getByTagId scans.
     * If two descriptors shared a tag, the constant declared earlier would win.
     */
    CQE_ADDITIONAL_DATA(AlertFieldIds.cqeAdditionalData),
    IS_ROUND_LOT(AlertFieldIds.isRoundLot),
    COMMISSION_AMOUNT(AlertFieldIds.commissionAmount),
    PRIMARY_NAME(AlertFieldIds.primaryName),
    OVERRIDE(AlertFieldIds.override),
    NOTES(AlertFieldIds.notes),
    BOOK_ID(AlertFieldIds.bookId),
    PORTFOLIO_ID(AlertFieldIds.portfolioId),
    EXECUTION_ID(AlertFieldIds.executionId),
    OPEN_CLOSE(AlertFieldIds.openClose),
    ORDER_TYPE_CODE(AlertFieldIds.orderTypeCode),
    TRADE_CODE(AlertFieldIds.tradeCode),
    TRADE_TYPE(AlertFieldIds.tradeType),
    SOURCE_SYSTEM_CODE(AlertFieldIds.sourceSystemCode),
    BROKER_CODE(AlertFieldIds.brokerCode),
    CREATED_TIME(AlertFieldIds.createdTime),
    MARKET_CODE(AlertFieldIds.marketCode),
    VENUE_CODE(AlertFieldIds.venueCode),
    STATUS_CODE(AlertFieldIds.statusCode),
    IS_PENDING(AlertFieldIds.isPending),
    SECONDARY_CODE(AlertFieldIds.secondaryCode),
    IS_REVERSAL(AlertFieldIds.isReversal),
    DESCRIPTION(AlertFieldIds.description),
    IS_PARTIAL(AlertFieldIds.isPartial),
    IS_MANUAL(AlertFieldIds.isManual),
    QUANTITY(AlertFieldIds.quantity),
    COMMISSION_RATE(AlertFieldIds.commissionRate),
    NET_AMOUNT(AlertFieldIds.netAmount),
    AVERAGE_PRICE(AlertFieldIds.averagePrice),
    MARKET_VALUE(AlertFieldIds.marketValue),
    LAST_PRICE(AlertFieldIds.lastPrice),
    LIQUIDITY_FLAG(AlertFieldIds.liquidityFlag),
    CLIENT_ID(AlertFieldIds.clientId),
    ACCOUNT_ID(AlertFieldIds.accountId),
    ACCOUNT_ALIAS(AlertFieldIds.accountAlias),
    SEQUENCE_NUMBER(AlertFieldIds.sequenceNumber),
    SECONDARY_ID(AlertFieldIds.secondaryId),
    LEG_ID(AlertFieldIds.legId),
    UNDERLYING_SYMBOL(AlertFieldIds.underlyingSymbol),
    CONTRACT_MONTH(AlertFieldIds.contractMonth),
    CURRENCY(AlertFieldIds.currency),
    IS_ALLOCATED(AlertFieldIds.isAllocated),
    IS_SETTLED(AlertFieldIds.isSettled),
    CURRENCY_CODE(AlertFieldIds.currencyCode),
    COMMISSION_CURRENCY(AlertFieldIds.commissionCurrency),
    EXECUTION_REFERENCE(AlertFieldIds.executionReference),
    ORDER_REFERENCE(AlertFieldIds.orderReference),
    ROUTE_CODE(AlertFieldIds.routeCode),
    /** The contract (conid and exchange) whose record the trade's details show. */
    CONTRACT_DESCRIPTION(AlertFieldIds.contractDescription);

    /**
     * The wildcard allows descriptors of different value types to be held in the same field.
     */
    private final AlertFieldIds.AlertFieldType<?> description;

    TradeField(AlertFieldIds.AlertFieldType<?> description) {
        this.description = description;
    }

    public AlertFieldIds.AlertFieldType<?> description() {
        return description;
    }

    /** The trade field of the tag, or null. */
    public static TradeField getByTagId(int tagId) {
        // A linear scan: values() builds a new array on each call and checks every constant until
        // one matches, so each lookup costs up to one pass over all 49 constants.
        for (TradeField f : values()) {
            if (f.description.getTag() == tagId) {
                return f;
            }
        }
        // An unknown tag gives null, so callers have to handle null.
        return null;
    }
}
