/*
 * Mutable, chainable holder of request parameters that serializes them into a message body through
 * appendTo, as DetailMessage does. Each setter stores its argument and returns the same builder,
 * and nothing is checked until appendTo runs. The security type and the account are always
 * written. Every other string field is written only when non-empty, and the payload only when
 * non-null, as its JSON text.
 */
package app.contracts;

import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import org.json.JSONObject;

public class RequestBuilder {
    /**
     * Must be set before appendTo, which calls toString on it.
     */
    public SecurityType type;
    public String symbol;
    /**
     * Passed to appendTo unconditionally, unlike the optional fields, which are skipped when
     * empty.
     */
    public String account;
    public String expiry;
    public String orderId;
    public String tradeDate;
    /**
     * Quantity and price are kept as text and written exactly as given; no number parsing happens
     * here.
     */
    public String quantity;
    public String price;
    public String portfolio;
    public String comment;
    /**
     * Stored by reference and appended as its toString JSON text, so changes made after setPayload
     * are included.
     */
    public JSONObject payload;
    // The choices of the contract selection screen.
    public String exchange;
    public String right;
    public String strike;
    public String dividendProtect;
    public String tradingClass;
    public String multiplier;
    public String issuer;

    public RequestBuilder setExchange(String exchange) {
        this.exchange = exchange;
        return this;
    }

    public RequestBuilder setRight(String right) {
        this.right = right;
        return this;
    }

    public RequestBuilder setStrike(String strike) {
        this.strike = strike;
        return this;
    }

    public RequestBuilder setDividendProtect(String dividendProtect) {
        this.dividendProtect = dividendProtect;
        return this;
    }

    public RequestBuilder setTradingClass(String tradingClass) {
        this.tradingClass = tradingClass;
        return this;
    }

    public RequestBuilder setMultiplier(String multiplier) {
        this.multiplier = multiplier;
        return this;
    }

    public RequestBuilder setIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public RequestBuilder setPayload(JSONObject payload) {
        this.payload = payload;
        return this;
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public RequestBuilder setAccount(final String account) {
        this.account = account;
        return this;
    }

    public RequestBuilder setComment(final String comment) {
        this.comment = comment;
        return this;
    }

    public String getComment() {
        return this.comment;
    }

    public RequestBuilder setSymbol(final String symbol) {
        this.symbol = symbol;
        return this;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public String getExpiry() {
        return this.expiry;
    }

    public RequestBuilder setExpiry(String expiry) {
        this.expiry = expiry;
        return this;
    }

    public RequestBuilder setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public RequestBuilder setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
        return this;
    }

    public String getTradeDate() {
        return this.tradeDate;
    }

    public RequestBuilder setQuantity(String quantity) {
        this.quantity = quantity;
        return this;
    }

    public String getQuantity() {
        return this.quantity;
    }

    /**
     * Writes fields in a fixed order: security type, then account, then the optional expiry,
     * price, quantity, comment, portfolio, trade date and order id, then the contract-selection
     * fields from exchange to issuer, and finally the payload. With only type, account and strike
     * set, exactly those three fields are appended. Symbol is never written here, so setSymbol
     * affects only getSymbol.
     */
    public void appendTo(StringBuffer buffer) {
        AlertFieldIds.SECURITY_TYPE.append(buffer, type.toString());
        AlertFieldIds.ACCOUNT.append(buffer, account);
        if (StringUtils.isNotEmpty(expiry)) {
            AlertFieldIds.EXPIRY.append(buffer, expiry);
        }
        if (StringUtils.isNotEmpty(price)) {
            AlertFieldIds.PRICE.append(buffer, price);
        }
        if (StringUtils.isNotEmpty(quantity)) {
            AlertFieldIds.QUANTITY.append(buffer, quantity);
        }
        if (StringUtils.isNotEmpty(comment)) {
            AlertFieldIds.COMMENT.append(buffer, comment);
        }
        if (StringUtils.isNotEmpty(portfolio)) {
            AlertFieldIds.PORTFOLIO.append(buffer, portfolio);
        }
        if (StringUtils.isNotEmpty(tradeDate)) {
            AlertFieldIds.TRADE_DATE.append(buffer, tradeDate);
        }
        if (StringUtils.isNotEmpty(orderId)) {
            AlertFieldIds.ORDER_ID.append(buffer, orderId);
        }
        // These seven fields go through appendIfSet, which applies the same non-empty test as the
        // explicit checks above.
        appendIfSet(buffer, AlertFieldIds.EXCHANGE, exchange);
        appendIfSet(buffer, AlertFieldIds.RIGHT, right);
        appendIfSet(buffer, AlertFieldIds.STRIKE, strike);
        appendIfSet(buffer, AlertFieldIds.DIVIDEND_PROTECT, dividendProtect);
        appendIfSet(buffer, AlertFieldIds.TRADING_CLASS, tradingClass);
        appendIfSet(buffer, AlertFieldIds.MULTIPLIER, multiplier);
        appendIfSet(buffer, AlertFieldIds.ISSUER, issuer);
        if (payload != null) {
           AlertFieldIds.PAYLOAD.append(buffer, payload.toString());
        }
    }

    /**
     * Appends the value only when isNotEmpty accepts it, the same test used for the earlier
     * optional fields.
     */
    private static void appendIfSet(StringBuffer buffer, AlertFieldIds.AlertFieldType<String> field, String value) {
        if (StringUtils.isNotEmpty(value)) {
            field.append(buffer, value);
        }
    }

    public RequestBuilder setType(final SecurityType type) {
        this.type = type;
        return this;
    }

    public RequestBuilder setPrice(String price) {
        this.price = price;
        return this;
    }

    public String getPrice() {
        return this.price;
    }

    public RequestBuilder setPortfolio(String portfolio) {
        this.portfolio = portfolio;
        return this;
    }

    public String getPortfolio() {
        return this.portfolio;
    }

}
