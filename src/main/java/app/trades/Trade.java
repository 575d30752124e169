package app.trades;

import app.contracts.ComboContract;
import control.DisplayText;
import control.Record;
import control.TradeAction;
import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.StringUtils;
import utils.CommonUtils2;
import utils.NumberUtils;
import app.market.ValueFormatter;

public class Trade extends FixMessage {

    /**
     * Parsed form of the additional-data field. It is null before the first parse and also when
     * the field is missing or not valid JSON, so in those cases getAdditionalDataJson tries again
     * on every call.
     */
    public JSONObject additionalData;

    public Trade() {
        super("?");
    }

    public JSONObject getAdditionalDataJson() {
        // Parsing happens only while the cache is empty; once an object is cached it is returned
        // without reading the field again until update clears it.
        if (additionalData == null) {
            String adData = AlertFieldIds.cqeAdditionalData.get(this);
            // Missing or empty text leaves the result null without any warning.
            if (StringUtils.isNotEmpty(adData)) {
                try {
                    additionalData = new JSONObject(adData);
                } catch (JSONException e) {
                    // A parse failure is only logged with the raw text; the method then returns
                    // null and the next call parses again.
                    CommonUtils2.warning("Trade.cqeAdditionalData JSON object was not created from string: " + adData);
                }
            }
        }
        return additionalData;
    }

    /**
     * Only liquidation trades carry the additional data that the liquidation explanation is
     * requested with.
     */
    public boolean isLiquidation() {
        // The test is on the parsed object, so a trade whose additional data is present but not
        // valid JSON does not count as a liquidation.
        return getAdditionalDataJson() != null;
    }

    public boolean isZeroCommission() {
        // An explicit override wins in both directions: true or false is returned before any
        // exchange is looked at.
        Boolean override = getOverride();
        if (override != null) {
            return override;
        }
        // With no override, the exchange comes from the route code when that field is set, else
        // from the order type code. Only the exact string ZERO counts, so a null or lower-case
        // value gives false. Example: no override, no route code and an order type code of ZERO
        // gives true.
        String exchange = getRouteCode() != null ? ComboContract.parseExchange(getRouteCode()) : getOrderTypeCode();
        return "ZERO".equals(exchange);
    }

    public boolean isRoundLot() {
        // A missing flag reads as false through valueOrDefaultBoolean, and the other boolean
        // getters below use the same false default.
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.isRoundLot.get(this), false);
    }

    public Double getCommissionAmount() {
        return AlertFieldIds.commissionAmount.get(this);
    }

    public String getPrimaryName() {
        return AlertFieldIds.primaryName.get(this);
    }

    public Boolean getOverride() {
        return AlertFieldIds.override.get(this);
    }

    public String getNotes() {
        return AlertFieldIds.notes.getString(this);
    }

    public String getBookId() {
        return AlertFieldIds.bookId.get(this);
    }

    public String getPortfolioId() {
        return AlertFieldIds.portfolioId.get(this);
    }

    public String getExecutionId() {
        return AlertFieldIds.executionId.get(this);
    }

    public String getOpenClose() {
        return AlertFieldIds.openClose.get(this);
    }

    public String getOrderTypeCode() {
        return AlertFieldIds.orderTypeCode.get(this);
    }

    public String getTradeCode() {
        return AlertFieldIds.tradeCode.get(this);
    }

    public String getDisplayTradeCode() {
        // When the trade code is empty, a label is composed from the exchange, chosen as in
        // isZeroCommission, and the created time; otherwise the trade code is shown unchanged.
        if (StringUtils.isEmpty(getTradeCode())) {
            String orderType;
            if (getRouteCode() != null) {
                orderType = ComboContract.parseExchange(getRouteCode());
            } else {
                orderType = getOrderTypeCode();
            }
            return DisplayText.compose(orderType, getCreatedTime());
        } else {
            return getTradeCode();
        }
    }

    public String getTradeType() {
        // Record.cryptoPaxosMode is a global switch: while it is set, every trade reports
        // CRYPTO_PAXOS and the field is not read at all.
        if (Record.cryptoPaxosMode) {
            return "CRYPTO_PAXOS";
        }
        return AlertFieldIds.tradeType.get(this);
    }

    public String getSourceSystem() {
        // Likewise, Record.paxosMode forces PaXoS as the source system for all trades, ignoring
        // the field.
        if (Record.paxosMode) {
            return "PaXoS";
        }
        return AlertFieldIds.sourceSystemCode.get(this);
    }

    public String getBrokerCode() {
        return AlertFieldIds.brokerCode.get(this);
    }

    public String getCreatedTime() {
        return AlertFieldIds.createdTime.get(this);
    }

    public String getMarketCode() {
        return AlertFieldIds.marketCode.get(this);
    }

    public String getVenueCode() {
        return AlertFieldIds.venueCode.get(this);
    }

    public String getStatusCode() {
        return AlertFieldIds.statusCode.get(this);
    }

    public boolean isPending() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.isPending.get(this), false);
    }

    public String getSecondaryCode() {
        return AlertFieldIds.secondaryCode.get(this);
    }

    public boolean isReversal() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.isReversal.get(this), false);
    }

    public String getDescription() {
        return AlertFieldIds.description.get(this);
    }

    public boolean isPartial() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.isPartial.get(this), false);
    }

    public boolean isManual() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.isManual.get(this), false);
    }

    public Double getQuantity() {
        return AlertFieldIds.quantity.get(this);
    }

    public Double getCommissionRate() {
        return AlertFieldIds.commissionRate.get(this);
    }

    public Double getNetAmount() {
        return AlertFieldIds.netAmount.get(this);
    }

    public Double getAveragePrice() {
        return AlertFieldIds.averagePrice.get(this);
    }

    public Double getMarketValue() {
        return AlertFieldIds.marketValue.get(this);
    }

    public String getLastPrice() {
        return AlertFieldIds.lastPrice.get(this);
    }

    public Character getLiquidityFlag() {
        return AlertFieldIds.liquidityFlag.get(this);
    }

    public String getClientId() {
        return AlertFieldIds.clientId.get(this);
    }

    public String getAccountId() {
        return AlertFieldIds.accountId.get(this);
    }

    public String getAccountAlias() {
        return AlertFieldIds.accountAlias.get(this);
    }

    public Long getSequenceNumber() {
        return AlertFieldIds.sequenceNumber.get(this);
    }

    public String getSecondaryId() {
        return AlertFieldIds.secondaryId.get(this);
    }

    public String getLegId() {
        return AlertFieldIds.legId.get(this);
    }

    public String getUnderlyingSymbol() {
        return AlertFieldIds.underlyingSymbol.get(this);
    }

    public String getContractMonth() {
        return AlertFieldIds.contractMonth.get(this);
    }

    public String getCurrency() {
        return AlertFieldIds.currency.get(this);
    }

    public boolean isAllocated() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.isAllocated.get(this), false);
    }

    public boolean isSettled() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.isSettled.get(this), false);
    }

    public String getCurrencyCode() {
        return AlertFieldIds.currencyCode.get(this);
    }

    public String getSettlementCurrency() {
        return AlertFieldIds.SETTLEMENT_CURRENCY.get(this);
    }

    public String getCommissionCurrency() {
        return AlertFieldIds.commissionCurrency.get(this);
    }

    public String getExecutionReference() {
        return AlertFieldIds.executionReference.get(this);
    }

    public String getOrderReference() {
        return AlertFieldIds.orderReference.get(this);
    }

    public String getRouteCode() {
        return AlertFieldIds.routeCode.get(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // An exact class match is required, so an instance of a subclass never equals a plain
        // Trade.
        if (o == null || getClass() != o.getClass())
            return false;
        Trade trades = (Trade) o;
        // Only the execution id is compared and every other field may differ, which lets an older
        // and a newer copy of the same trade match.
        return StringUtils.equals(getExecutionId(), trades.getExecutionId());
    }

    @Override
    public int hashCode() {
        String executionId = getExecutionId();
        // Equal non-empty ids hash alike through Objects.hash, and a null or empty id always
        // hashes to 0, so objects that are equal get equal hashes.
        return StringUtils.isNotEmpty(executionId) ? Objects.hash(executionId) : 0;
    }

    /** Takes the fields of a newer copy of the same trade. */
    public void update(Trade newer) {
        // Fields are copied first and the JSON cache is cleared after, so the next
        // getAdditionalDataJson call parses the newer trade's data instead of returning the old
        // object.
        copyFrom(newer);
        additionalData = null;
    }

    /** The row subtitle: the execution id. */
    public String getSubtitle() {
        return getExecutionId();
    }

    public String getTradeTime() {
        return getCreatedTime();
    }

    /** The account of the trade's session. */
    public String getSessionId() {
        return getAccountId();
    }

    public String getTradeCurrency() {
        return getCurrency();
    }

    /** The label of the side, which the trade carries in its liquidity flag field. */
    public String getSideLabel() {
        return TradeAction.fromCode(getLiquidityFlag()).getLabel();
    }

    /** The quantity, negative for a sale. */
    public String getQtySigned() {
        Double quantity = getQuantity();
        // A missing quantity gives no text at all rather than zero.
        if (quantity == null) {
            return null;
        }
        // The magnitude is formatted first and the sign comes only from the side, so a stored sign
        // is ignored. A quantity of -5 on a buy gives the formatted 5, and 5 or -5 on a sell gives
        // a minus sign before the formatted 5.
        String text = NumberUtils.DEFAULT_FORMAT.format(Math.abs(quantity));
        return TradeAction.fromCode(getLiquidityFlag()).isSell() ? "-" + text : text;
    }

    public String getTradePrice() {
        return ValueFormatter.formatPrice(getAveragePrice());
    }

    /** The text of the details' size row (the net amount has its own row): the quantity as the rows show it. */
    public String getRoundedNetAmountPlaceholder() {
        Double quantity = getQuantity();
        // This uses the same unsigned formatting as getQtySigned but never adds the side's sign:
        // -5 shows as the formatted 5, and a missing quantity gives null.
        return quantity != null ? NumberUtils.DEFAULT_FORMAT.format(Math.abs(quantity)) : null;
    }

    public Long getOrderId() {
        return AlertFieldIds.orderId.get(this);
    }

    public String getAccountName() {
        return AlertFieldIds.accountName.get(this);
    }

    public String getFxRate() {
        return AlertFieldIds.fxRate.get(this);
    }

    public String getCcpOrderId() {
        return AlertFieldIds.ccpOrderId.get(this);
    }

    public String getIbOrderId() {
        return AlertFieldIds.ibOrderId.get(this);
    }

    public String getContractClarificationType() {
        return AlertFieldIds.contractClarificationType.get(this);
    }

    public String getOrderDescription() {
        return AlertFieldIds.orderDescription.get(this);
    }

    public String getContractDescription() {
        return AlertFieldIds.contractDescription.get(this);
    }

    public String getSubmitter() {
        return AlertFieldIds.submitter.get(this);
    }

    public String getFeeLabel() {
        return AlertFieldIds.feeLabel.get(this);
    }

    /** The fee of the trade, as the fee label names it. */
    public Double getFeeReportedAmount() {
        return AlertFieldIds.FEE_REPORTED_AMOUNT.get(this);
    }

    /** The amount to pay for the trade, fees included. */
    public Double getTotalToPay() {
        return AlertFieldIds.TOTAL_TO_PAY.get(this);
    }

    public Double getTransactionFees() {
        return AlertFieldIds.TRANSACTION_FEES.get(this);
    }

    public Double getRealizedPnl() {
        return AlertFieldIds.REALIZED_PNL.get(this);
    }

    public boolean isNonGuaranteed() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.nonGuaranteed.get(this), false);
    }

    public boolean isPendingFund() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.pendingFund.get(this), false);
    }

    public boolean canClosePosition() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.canClosePosition.get(this), false);
    }

    public boolean hasExitStrategy() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.hasExitStrategy.get(this), false);
    }

    public boolean isAllowDuplicateOpposite() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.allowDuplicateOpposite.get(this), false);
    }

    public boolean isAllowTaxOptimizer() {
        return CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.allowTaxOptimizer.get(this), false);
    }
}
