package orders;

import atws.activity.orders.AttachedOrderType;

import app.contracts.ComboContract;
import app.contracts.SecurityType;
import control.Control;
import control.EventContractData;
import control.Record;
import control.SecurityState;
import control.TradeAction;
import app.fix.FixMessage;
import app.strings.LocalizedStrings;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;
import app.logging.StringUtils;

import utils.BaseRecord;
import utils.CommonUtils;
import utils.DescriptionUtils;

public class OrderRecord extends BaseRecord {

    public OrderRecord(FixMessage m) {
        super(m);
        // The order id comes from the ORDER_ID field's text through BaseRecord.parseId; with no
        // message it stays null and key() falls back to the record id.
        orderId = m_msg != null ? BaseRecord.parseId(AlertFieldIds.ORDER_ID.getString(m_msg)) : null;
    }

    /**
     * Set only through setParentOrder; copyFrom does not carry it over.
     */
    public OrderItemGroupMetadata parent = null;
    public Long orderId;
    /**
     * Cache filled lazily by getResolvedSymbol.
     */
    public String resolvedSymbol;
    /**
     * Lives outside the message, so replacing the message with copyFrom keeps it.
     */
    public String extraTag;

    /**
     * The message this record reads its fields from.
     */
    public FixMessage getRecord() {
        return m_msg;
    }

    /** The market data availability of the order's contract, as the order message carries it. */
    public String getMktDataAvailability() {
        return AlertFieldIds.MARKET_DATA_AVAILABILITY.get(m_msg);
    }

    public String getStatusText() {
        return AlertFieldIds.STATUS_TEXT.get(m_msg);
    }

    public String getDescription() {
        return AlertFieldIds.DESCRIPTION.get(m_msg);
    }

    public String getAccountName() {
        return AlertFieldIds.ACCOUNT_NAME.get(m_msg);
    }

    public void setAccountName(String accountName) {
        // Writes into the current message, so it needs a non-null m_msg; a later copyFrom swaps in
        // another message and the value set here is lost.
        m_msg.replaceField(AlertFieldIds.ACCOUNT_NAME.withValue(accountName));
    }

    public EventContractData.Side getSide() {
        // The SIDE text is read as a boolean by PortfolioChild.parseBoolean, and
        // EventContractData.Side.side turns that flag into a side.
        return EventContractData.Side.side(PortfolioChild.parseBoolean(AlertFieldIds.SIDE.getString(m_msg)));
    }

    public boolean isEnabled() {
        // A missing ENABLED field counts as enabled.
        return CommonUtils.valueOrDefaultBoolean(AlertFieldIds.ENABLED.get(m_msg), true);
    }

    public String getExchangeCode() {
        // While the static Record.paxosMode flag is on, every record reports the same fixed code
        // whatever the message holds.
        return Record.paxosMode ? "PaXoS" : AlertFieldIds.EXCHANGE_CODE.get(m_msg);
    }

    public String getNote() {
        return AlertFieldIds.NOTE.get(m_msg);
    }

    public String getLegText(int tagId) {
        // Reads any tag by raw id and, unlike most getters here, returns null rather than failing
        // when there is no message.
        return m_msg != null ? m_msg.getFieldValue(tagId) : null;
    }

    public String getDisplayLabel() {
        ComboContract cc = getContract();
        // The exchange comes from a contract built from SYMBOL; with no symbol the contract is
        // null, and SecurityState.firstNonBlank chooses between that exchange and the currency.
        return SecurityState.firstNonBlank(cc != null ? cc.getExchange() : null, getCurrency());
    }

    public boolean hasOddFlag() {
        Long flags = AlertFieldIds.FLAGS.get(m_msg);
        // A missing FLAGS field counts as 0.
        long evalFlags = flags != null ? flags.longValue() : 0L;
        // True only when bit 0 is set and CommonUtils.isZeroOrMaxLong rejects the value: flags 5
        // (binary 101) gives true, flags 4 gives false, and no field gives false.
        return !CommonUtils.isZeroOrMaxLong(evalFlags) && ((evalFlags & 1L) != 0L);
    }

    public String getAccountCode() {
        return AlertFieldIds.ACCOUNT_CODE.get(m_msg);
    }

    public String getAlias() {
        return AlertFieldIds.ALIAS.get(m_msg);
    }

    public boolean isAutoRouted() {
        // A missing AUTO_ROUTED field counts as auto-routed.
        return CommonUtils.valueOrDefaultBoolean(AlertFieldIds.AUTO_ROUTED.get(m_msg), true);
    }

    @Override
    public Long loadId(FixMessage msg) {
        // Reads from the message passed in, not from m_msg, so BaseRecord can load the id from a
        // message before it becomes current.
        return AlertFieldIds.RECORD_ID.get(msg);
    }

    public boolean hasOrderId() {
        return orderId != null;
    }

    public boolean isLocked() {
        String id = getAccountId();
        // The account id is read as a security type code; an event contract is always locked,
        // whatever the LOCKED field says.
        if (SecurityType.isEventContract(SecurityType.fromCode(id)))
            return true;

        // Otherwise a missing LOCKED field counts as unlocked.
        return CommonUtils.valueOrDefaultBoolean(AlertFieldIds.LOCKED.get(m_msg), false);
    }

    public boolean isDeliveryIntent() {
        // The market character is read as a TradeAction code, and that action decides.
        return TradeAction.fromCode(getMarketChar()).isDeliveryIntent();
    }

    public String getSymbolOrDefault() {
        String symbol = AlertFieldIds.DISPLAY_SYMBOL.get(m_msg);
        // Only an empty symbol on a record with the odd flag shows the localized "halted" text; an
        // empty symbol without the flag is returned as it is.
        return hasOddFlag() && StringUtils.isEmpty(symbol) ? LocalizedStrings.get(LocalizedStrings.halted) : symbol;
    }

    public String getCurrency() {
        return AlertFieldIds.CURRENCY.get(m_msg);
    }

    public String getBaseCurrency() {
        return AlertFieldIds.BASE_CURRENCY.get(m_msg);
    }

    public String getSettlementCurrency() {
        return AlertFieldIds.SETTLEMENT_CURRENCY.get(m_msg);
    }

    public String getSecurityType() {
        return AlertFieldIds.SECURITY_TYPE.get(m_msg);
    }

    public String getStrategy() {
        return AlertFieldIds.STRATEGY.get(m_msg);
    }

    public OrderItemGroupMetadata getParentOrder() {
        return this.parent;
    }

    public void setParentOrder(OrderItemGroupMetadata parent) {
        this.parent = parent;
    }

    public String getHedgeType() {
        return AlertFieldIds.HEDGE_TYPE.get(m_msg);
    }

    public String getAlgoName() {
        return AlertFieldIds.ALGO_NAME.get(m_msg);
    }

    public String getMarketCode() {
        return AlertFieldIds.MARKET_CODE.get(m_msg);
    }

    @Override
    public void copyFrom(BaseRecord _other) {
        // The cast throws ClassCastException when the other record is not an OrderRecord.
        OrderRecord other = (OrderRecord) _other;
        Long theOtherOrderId = other.orderId;
        // A null order id on the other record keeps this record's id instead of clearing it.
        if (theOtherOrderId != null)
            this.orderId = theOtherOrderId;

        // Only the message and order id move over; parent, extraTag and the cached resolvedSymbol
        // keep their old values.
        setMessage(_other.getMessage());
    }

    public String getAllocation() {
        return AlertFieldIds.ALLOCATION.get(m_msg);
    }

    public void setAllocation(String value) {
        m_msg.replaceField(AlertFieldIds.ALLOCATION.withValue(value));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderRecord that = (OrderRecord) o;
        // Two records are equal when they share the base record id, even if their order ids or
        // message contents differ; hashCode uses the same id so hashed collections stay
        // consistent.
        return ((Long) getId()).equals(that.getId());
    }

    public Long getOrderId() {
        return orderId;
    }

    public Long getConId() {
        return utils.NumberUtils.toLong(getFieldValue(AlertFieldIds.CONID.getTag()));
    }

    public Long getParentOrderId() {
        return utils.NumberUtils.toLong(getFieldValue(AlertFieldIds.PARENT_ORDER_ID.getTag()));
    }

    public String getOrderStatus() {
        return getFieldValue(AlertFieldIds.ORDER_STATUS.getTag());
    }

    /**
     * The order's minimum quantity, null when it has none.
     */
    public Long getMinValue() {
        return utils.NumberUtils.toLong(getFieldValue(AlertFieldIds.MIN_QUANTITY.getTag()));
    }

    public String getContractMonth() {
        return AlertFieldIds.CONTRACT_MONTH.get(m_msg);
    }

    public int getUnits() {
        // Read as an int through the field's getInt accessor.
        return AlertFieldIds.UNITS.getInt(m_msg);
    }

    @Override
    public int hashCode() {
        // Matches equals: hashed on the base record id alone.
        return ((Long) getId()).hashCode();
    }

    public String getPreset() {
        return AlertFieldIds.PRESET.get(m_msg);
    }

    public void setPreset(String preset) {
        m_msg.replaceField(AlertFieldIds.PRESET.withValue(preset));
    }

    public String getCustomer() {
        return AlertFieldIds.CUSTOMER.get(m_msg);
    }

    @Override
    public Long defaultId() {
        // Id that BaseRecord uses when none is loaded, taken from StringUtils.placeholderId.
        return StringUtils.placeholderId();
    }

    public AttachedOrderType getAttachedType() {
        String order = AlertFieldIds.ATTACHED_ORDER_TYPE.get(m_msg);
        // A missing field gives null; otherwise AttachedOrderType.getById maps the text to a type.
        return order == null ? null : AttachedOrderType.getById(order);
    }

    public String getAccountId() {
        return AlertFieldIds.ACCOUNT_ID.get(m_msg);
    }

    public String getGroup() {
        return AlertFieldIds.GROUP.get(m_msg);
    }

    public String getExchange() {
        return AlertFieldIds.EXCHANGE.get(m_msg);
    }

    public String getRouting() {
        return AlertFieldIds.ROUTING.get(m_msg);
    }

    public String getOption() {
        return AlertFieldIds.OPTION.get(m_msg);
    }

    public Character getMarketChar() {
        return AlertFieldIds.MARKET_CHAR.get(m_msg);
    }

    public void setMarketChar(Character marketChar) {
        m_msg.replaceField(AlertFieldIds.MARKET_CHAR.withValue(marketChar));
    }

    public String getNotes() {
        return AlertFieldIds.NOTES.get(m_msg);
    }

    public Double getPrice() {
        // PRICE is parsed from its text each call, and a null parse result gives null instead of
        // failing when unboxed.
        Number price = utils.NumberUtils.parseDouble(AlertFieldIds.PRICE.getString(m_msg));
        return price != null ? price.doubleValue() : null;
    }

    public Number getAmount() {
        return (Number) AlertFieldIds.AMOUNT.get(m_msg);
    }

    public String getClientId() {
        return AlertFieldIds.CLIENT_ID.get(m_msg);
    }

    /**
     * Returns String comment.
     */
    public String getComment() {
        return AlertFieldIds.COMMENT.get(m_msg);
    }

    public String getSymbol() {
        return AlertFieldIds.SYMBOL.get(m_msg);
    }

    public String getRefPrice() {
        return AlertFieldIds.REF_PRICE.get(m_msg);
    }

    public ComboContract getContract() {
        String symbol = AlertFieldIds.SYMBOL.get(m_msg);
        // Builds a new ComboContract from SYMBOL on every call, or returns null when the symbol is
        // empty.
        return StringUtils.isEmpty(symbol) ? null : new ComboContract(symbol);
    }

    public String getTrigger() {
        return AlertFieldIds.TRIGGER.get(m_msg);
    }

    public String getVenue() {
        // While Record.cryptoPaxosMode is on, the venue is a fixed constant instead of the message
        // field.
        return Record.cryptoPaxosMode ? "CRYPTO_PAXOS" : AlertFieldIds.VENUE.get(m_msg);
    }

    public int getLegCount() {
        Integer cnt = AlertFieldIds.LEG_COUNT.get(m_msg);
        // A missing LEG_COUNT reads as 0 legs.
        return cnt != null ? cnt.intValue() : 0;
    }

    public String getTradeId() {
        return AlertFieldIds.TRADE_ID.get(m_msg);
    }

    public String getExtraTag() {
        return extraTag;
    }

    public void setExtraTag(String extraTag) {
        this.extraTag = extraTag;
    }

    public String getFilter() {
        return AlertFieldIds.FILTER.get(m_msg);
    }

    public String getRoute() {
        return AlertFieldIds.ROUTE.get(m_msg);
    }

    public String getResolvedSymbol() {
        // resolved lazily and cached
        if (StringUtils.isEmpty(resolvedSymbol) && !Control.getInstance().getAuthStore().isDisabled()) {
            // Built from the account id and the TRADE_ID field by
            // DescriptionUtils.extractShortDescription.
            resolvedSymbol = DescriptionUtils.extractShortDescription(getAccountId(), AlertFieldIds.TRADE_ID.get(m_msg));
        }
        return resolvedSymbol;
    }

    public String getSecondary() {
        return AlertFieldIds.SECONDARY.get(m_msg);
    }

    public String getTransmit() {
        return AlertFieldIds.TRANSMIT.get(m_msg);
    }

    public Number getCommission() {
        return utils.NumberUtils.parseDouble(AlertFieldIds.COMMISSION.getString(m_msg));
    }

    public Long key() {
        // Prefers the order id and falls back to the base record id: order id 42 gives 42, no
        // order id gives getId().
        return orderId != null ? orderId : (Long) getId();
    }

    public String conidExch() {
        return AlertFieldIds.CONIDEX.get(m_msg);
    }

    /**
     * From here on, many short-named methods only forward to the getters above under the names
     * other callers use.
     */
    public String secType() {
        return getSecurityType();
    }

    public String symbol() {
        return getSymbol();
    }

    public String tradeId() {
        return getTradeId();
    }

    public String filter() {
        return getFilter();
    }

    public String secondary() {
        return getSecondary();
    }

    public String account() {
        return getAccountId();
    }

    public String impactPrimaryDescription() {
        return getDescription();
    }

    public String marketCode() {
        return getMarketCode();
    }

    public String orderStatus() {
        return getOrderStatus();
    }

    /** The OCA group at the top of the order's groups, as "oco-" and its number. */
    public String topLevelOcaGroupId() {
        // Read straight from the OCA_GROUP_ID field; nothing here adds the prefix.
        return AlertFieldIds.OCA_GROUP_ID.get(m_msg);
    }

    // ---- the order's fields as the order rows and the order ticket read them

    public Object id() {
        return getId();
    }

    public String status() {
        return getOrderStatus();
    }

    public String getStatus() {
        return getOrderStatus();
    }

    /** The status as it is shown. */
    public String getStatusDisplay() {
        return AlertFieldIds.ORDER_STATUS_DESCRIPTION.get(m_msg);
    }

    public Character side() {
        return AlertFieldIds.SIDE.get(m_msg);
    }

    public String description() {
        return getDescription();
    }

    public String getConidEx() {
        return AlertFieldIds.CONIDEX.get(m_msg);
    }

    /** The contract of the order, or null when the message names none. */
    public ComboContract conidEx() {
        String conidEx = getConidEx();
        // Builds a new ComboContract from the CONIDEX text on each call.
        return conidEx != null ? new ComboContract(conidEx) : null;
    }

    /** The contract whose quote the row shows. */
    public String getQuoteKey() {
        // Quote lookups key on the same CONIDEX text as getConidEx.
        return getConidEx();
    }

    public ComboContract getFormatter() {
        // The formatter is the contract built from SYMBOL, so it is null when the symbol is empty.
        return getContract();
    }

    public String getSecondaryKey() {
        return getSecondary();
    }

    /** The code whose colour marks the row. */
    public Character getCurrencyCode() {
        return getMarketChar();
    }

    public String getCompanyName() {
        return AlertFieldIds.COMPANY_NAME.get(m_msg);
    }

    public String getListingExchange() {
        return AlertFieldIds.LISTING_EXCHANGE.get(m_msg);
    }

    public String getSecType() {
        return AlertFieldIds.SEC_TYPE.get(m_msg);
    }

    public String getDescription1() {
        return AlertFieldIds.CONTRACT_DESCRIPTION_1.get(m_msg);
    }

    public String getDescription2() {
        return AlertFieldIds.CONTRACT_DESCRIPTION_2.get(m_msg);
    }

    public String getDescription3() {
        return AlertFieldIds.CONTRACT_DESCRIPTION_3.get(m_msg);
    }

    public String getDescription4() {
        return AlertFieldIds.CONTRACT_DESCRIPTION_4.get(m_msg);
    }

    public String getExtendedDescription() {
        return AlertFieldIds.ORDER_DESCRIPTION_WITH_CONTRACT_AND_EXCHANGE.get(m_msg);
    }

    public String getTooltip() {
        return getStatusText();
    }

    public String getColumnTooltip(int columnIndex) {
        // The column index is ignored: every column shows the status text.
        return getTooltip();
    }

    public int getSortKey() {
        // A row's sort position, read as an int from SORT_INDEX.
        return AlertFieldIds.SORT_INDEX.getInt(m_msg);
    }

    public String getDebugDescription() {
        // For example order id 42, symbol XYZ and status Filled give "OrderRecord[42 XYZ Filled]";
        // a missing part prints as "null".
        return "OrderRecord[" + orderId + " " + getSymbol() + " " + getOrderStatus() + "]";
    }

    public String getActionText() {
        return AlertFieldIds.ACTION_TEXT.get(m_msg);
    }

    public String getFlagText() {
        return AlertFieldIds.FLAG_TEXT.get(m_msg);
    }

    public Number getQuantity() {
        // The field value is cast to Number, so it must be numeric or null.
        return (Number) AlertFieldIds.QUANTITY.get(m_msg);
    }

    public Number quantity() {
        return getQuantity();
    }

    public Double getLimitPrice() {
        return AlertFieldIds.LIMIT_PRICE.get(m_msg);
    }

    public Double getAuxPrice() {
        // Parsed from the AUX_PRICE_TEXT text, not read as a stored number.
        return utils.NumberUtils.parseDouble(AlertFieldIds.AUX_PRICE_TEXT.getString(m_msg));
    }

    public Number getPriceValue() {
        // Same value as getPrice, widened to Number; null when there is no parsable price.
        return getPrice();
    }

    /** The price the order is shown at; empty when the server sends none. */
    public String dominantPrice() {
        return AlertFieldIds.DOMINANT_PRICE.get(m_msg);
    }

    public String getOrderTime() {
        return AlertFieldIds.ORDER_TIME.getString(m_msg);
    }

    public String getOrderType() {
        return AlertFieldIds.ORDER_TYPE.get(m_msg);
    }

    public String getOrderTypeDescription() {
        return AlertFieldIds.TYPE_DESCRIPTION.get(m_msg);
    }

    public String getTimeInForce() {
        return AlertFieldIds.TIME_IN_FORCE.get(m_msg);
    }

    public String getSwapContractId() {
        return AlertFieldIds.SWAP_CONIDEX.get(m_msg);
    }

    public String getSwapSymbol() {
        return AlertFieldIds.SWAP_SYMBOL.get(m_msg);
    }

    public String getWarningMessage() {
        return AlertFieldIds.WARNING.get(m_msg);
    }

    /** The side of an event contract order is shown next to its warning. */
    public boolean isSideShown() {
        // A missing or null SIDE_SHOWN field counts as not shown.
        return Boolean.TRUE.equals(AlertFieldIds.SIDE_SHOWN.get(m_msg));
    }

    public Boolean getIsUSOvernightTrading() {
        // Null when the message lacks the field, so callers must handle three states.
        return AlertFieldIds.IS_US_OVERNIGHT_TRADING.get(m_msg);
    }
}
