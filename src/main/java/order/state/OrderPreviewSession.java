/*
 * Builds the preview-only order request ("q") and parses its reply into ImpactPreviewResponse
 * objects. Each response reads the alert fields of one leg: status, preview JSON, cash account
 * lines, amounts and balance lists, a cross-currency pair, effects and flags split from
 * ";"-separated strings, and warnings as qualified names. Exchange lines come from every
 * sub-message of the alert. A static counter numbers wrapped EU cost reports across all responses
 * until it is reset. Missing or malformed pieces are logged and left null or empty instead of
 * failing the whole response.
 */
package order.state;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import control.Control;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import orders.OrderFailResponse;
import orders.OrderSubmitMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.PipeVector;
import utils.SplitUtils;

public class OrderPreviewSession extends OrderSubmitMessage {

    /**
     * Shared by every response in the process. Only wrapping an EU cost report advances it, so the
     * first wrapped report after a reset gets requestID "1".
     */
    public static final AtomicInteger requestCounter = new AtomicInteger(0);

    public OrderPreviewSession() {
        super("q");

        // initFields runs first, then the layout mode from getLayoutMode is written. Because the
        // mode is read at construction, a later change in the auth store only affects sessions
        // created afterwards.
        initFields();
        setLayoutMode(AlertFieldIds.LAYOUT_MODE.withValue(getLayoutMode()));
    }

    public static AtomicInteger getRequestCounter() {
        return requestCounter;
    }

    public static void resetRequestCounter() {
        // After a reset, the next incrementAndGet returns 1.
        requestCounter.set(0);
    }

    public static int getLayoutMode() {
        // The mode is 3 when the auth store reports simplified and 1 otherwise; the store is
        // consulted again on every call.
        int mode = 1;
        boolean isSimplified = Control.getInstance().getAuthStore().isSimplified();
        if (isSimplified) {
            mode = 3;
        }
        return mode;
    }

    @Override
    public long getTimeoutMs() {
        // 30 seconds.
        return 30000L;
    }

    @Override
    public String translate(String base) {
        return translateValue(base);
    }

    @Override
    public boolean isPreviewOnly() {
        return true;
    }

    /**
     * A key/value pair parsed from an impact flags field. NONE is a shared sentinel for empty
     * items, and isEmptyFlag tells it apart by identity.
     */
    public static class ImpactFlag {
        public static final ImpactFlag NONE = new ImpactFlag();

        public String key;
        public String value;

        public static List readFlags(Message2 message) {
            return parseList(AlertFieldIds.IMPACT_FLAGS, message);
        }

        public static List parseList(AlertFieldIds.IntKeyDescriptor fieldKey, Message2 message) {
            // Returns null when the field is empty, otherwise a list that may be empty when every
            // item is malformed. With ";" present, String.split drops trailing empty items. So
            // "x;" gives one item followed by the NONE that the trailing check appends. ";x" gives
            // an empty first item, which parseFlag turns into NONE. "a;;b" keeps a NONE between
            // its two flags. Without ";", the whole string is parsed as one item.
            final String flagString = fieldKey.read(message);
            if (StringUtils.isNotEmpty(flagString)) {
                final List flags = new ArrayList<>();
                if (flagString.contains(";")) {
                    final String[] flagItems = flagString.split(";");
                    if (flagItems.length == 1 && flagString.startsWith(";")) {
                        flags.add(NONE);
                    }
                    for (String flagItem : flagItems) {
                        final ImpactFlag flag = parseFlag(flagItem);
                        if (flag != null) {
                            flags.add(flag);
                        }
                    }
                    // Only a single-item split gets this trailing marker; "a;b;" splits into two
                    // items and gets no trailing NONE.
                    if (flagItems.length == 1 && flagString.endsWith(";")) {
                        flags.add(NONE);
                    }
                } else {
                    final ImpactFlag flag = parseFlag(flagString);
                    if (flag != null) {
                        flags.add(flag);
                    }
                }
                return flags;
            }
            return null;
        }

        public static ImpactFlag parseFlag(String item) {
            // Empty items map to NONE rather than null, so they stay in the list as placeholders.
            // Only an item that does not split into exactly two parts is logged and dropped.
            if (StringUtils.isEmpty(item)) {
                return NONE;
            }
            // key and value are separated by the record separator character
            final List pair = SplitUtils.split(item, "\u001e");
            if (pair.size() == 2) {
                final ImpactFlag effect = new ImpactFlag();
                effect.key = (String) pair.get(0);
                effect.value = (String) pair.get(1);
                return effect;
            } else {
                CommonUtils2.logError("Malformed Impact Flags Data in preview message: " + item);
            }
            return null;
        }

        public static List readSecondaryFlags(Message2 message) {
            return parseList(AlertFieldIds.SECONDARY_IMPACT_FLAGS, message);
        }

        public static boolean isEmptyFlag(ImpactFlag flag) {
            return flag == null || flag == NONE;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A key/value pair parsed from an impact effects field. It has the same NONE sentinel,
     * identity check and parsing rules as ImpactFlag, with its own field keys and log text.
     */
    public static class ImpactEffect {
        public static final ImpactEffect NONE = new ImpactEffect();

        public String key;
        public String value;

        public static List readEffects(Message2 message) {
            return parseList(AlertFieldIds.IMPACT_EFFECTS, message);
        }

        public static List parseList(AlertFieldIds.IntKeyDescriptor fieldKey, Message2 message) {
            // Returns null for an empty field. Otherwise it applies the same ";" splitting as
            // ImpactFlag.parseList, so a single item with a trailing ";" gets a NONE appended and
            // empty middle items become NONE.
            final String effectsString = fieldKey.read(message);
            if (StringUtils.isNotEmpty(effectsString)) {
                final List effects = new ArrayList<>();
                if (effectsString.contains(";")) {
                    final String[] effectsItems = effectsString.split(";");
                    if (effectsItems.length == 1 && effectsString.startsWith(";")) {
                        effects.add(NONE);
                    }
                    for (String effectItem : effectsItems) {
                        final ImpactEffect effect = parseEffect(effectItem);
                        if (effect != null) {
                            effects.add(effect);
                        }
                    }
                    if (effectsItems.length == 1 && effectsString.endsWith(";")) {
                        effects.add(NONE);
                    }
                } else {
                    final ImpactEffect effect = parseEffect(effectsString);
                    if (effect != null) {
                        effects.add(effect);
                    }
                }
                return effects;
            }
            return null;
        }

        public static ImpactEffect parseEffect(String item) {
            // An empty item returns NONE. An item that does not split into exactly two parts is
            // logged and returns null, so parseList drops it.
            if (StringUtils.isEmpty(item)) {
                return NONE;
            }
            // key and value are separated by the record separator character
            final List pair = SplitUtils.split(item, "\u001e");
            if (pair.size() == 2) {
                final ImpactEffect effect = new ImpactEffect();
                effect.key = (String) pair.get(0);
                effect.value = (String) pair.get(1);
                return effect;
            } else {
                CommonUtils2.logError("Malformed Impact Effect Data in preview message: " + item);
            }
            return null;
        }

        public static List readSecondaryEffects(Message2 message) {
            return parseList(AlertFieldIds.SECONDARY_IMPACT_EFFECTS, message);
        }

        public static boolean isEmptyEffect(ImpactEffect effect) {
            return effect == null || effect == NONE;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Splits a warning string at its first "/" into group and name. "grp/text" gives group "grp"
     * and name "text", and "a/b/c" gives group "a" and name "b/c". Text without "/" leaves group
     * null. A trailing "/" or an empty name, such as "", throws IllegalArgumentException. "/text"
     * is accepted with an empty group.
     */
    public static class QualifiedName {
        public String name;
        public String group;

        public QualifiedName(String str) {
            if (str.endsWith("/")) {
                throw new IllegalArgumentException();
            }
            final int divIndex = str.indexOf("/");
            if (divIndex == -1) {
                name = str;
            } else {
                group = str.substring(0, divIndex);
                name = str.substring(divIndex + 1);
            }
            if (StringUtils.isEmpty(name)) {
                throw new IllegalArgumentException();
            }
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Reads the "currencies" array of a JSON string and keeps its two entries: first as the base
     * and second as the quote. An array of any other length, or a parse failure, is logged instead
     * of thrown. That can leave both currencies null, or only the second null when the second
     * entry fails; isValid detects either case.
     */
    public static class ImpactCurrencyPair {
        public ImpactCurrency first;
        public ImpactCurrency second;

        public ImpactCurrencyPair(String data) {
            try {
                final JSONObject obj = new JSONObject(data);
                final JSONArray array = obj.getJSONArray("currencies");
                if (array.length() == 2) {
                    first = new ImpactCurrency(array.getJSONObject(0));
                    second = new ImpactCurrency(array.getJSONObject(1));
                } else {
                    CommonUtils2.logError("Malformed Impact json. Should be 2 currencies. json=" + data);
                }
            } catch (JSONException | NumberFormatException e) {
                CommonUtils2.logErrorWithCause("Could not parse OrderPreviewMessageResponse impact data", e);
            }
        }

        public static boolean isValid(ImpactCurrencyPair impactCurrencyPair) {
            // The check is null-safe. A pair counts only when both currencies pass
            // ImpactCurrency.isValid.
            return impactCurrencyPair != null &&
                ImpactCurrency.isValid(impactCurrencyPair.getFirst()) &&
                ImpactCurrency.isValid(impactCurrencyPair.getSecond());
        }

        public ImpactCurrency getFirst() {
            return first;
        }

        public ImpactCurrency getSecond() {
            return second;
        }

        /** The base currency of the pair: the first one. */
        public ImpactCurrency getBase() {
            return getFirst();
        }

        /** The quote currency of the pair: the second one. */
        public ImpactCurrency getQuote() {
            return getSecond();
        }
    }

    public static class ImpactCurrency {
        public String code;
        public Double current;
        public Double afterTrade;
        public Double afterTradeMin;
        public Double afterTradeMax;

        public ImpactCurrency(JSONObject jsonObject) throws JSONException {
            // "current" is required and throws when absent. The after-trade values use optDouble,
            // which gives NaN for missing keys, so isPresent, not a null check, tells whether they
            // were sent.
            code = jsonObject.getString("currency");
            current = jsonObject.getDouble("current");
            afterTrade = jsonObject.optDouble("after_trade");
            afterTradeMin = jsonObject.optDouble("after_trade_min");
            afterTradeMax = jsonObject.optDouble("after_trade_max");
        }

        public static boolean isValid(ImpactCurrency impactCurrency) {
            // A valid currency needs a non-empty code, a current value, and either a single
            // after-trade value or both ends of a range; e.g. only after_trade_min set is invalid.
            return impactCurrency != null &&
                StringUtils.isNotEmpty(impactCurrency.getCode()) &&
                impactCurrency.getCurrent() != null &&
                (
                    isPresent(impactCurrency.getAfterTrade()) ||
                    (
                        isPresent(impactCurrency.getAfterTradeMin()) &&
                            isPresent(impactCurrency.getAfterTradeMax())
                    )
                );
        }

        public static boolean isPresent(Double afterTrade) {
            // NaN counts as absent, the same as null, to match the optDouble fallback.
            return afterTrade != null && !afterTrade.isNaN();
        }

        public Double getAfterTrade() {
            return afterTrade;
        }

        public Double getAfterTradeMax() {
            return afterTradeMax;
        }

        public Double getAfterTradeMin() {
            return afterTradeMin;
        }

        public String getCode() {
            return code;
        }

        /** The currency: its code. */
        public String getCurrency() {
            return getCode();
        }

        public Double getCurrent() {
            return current;
        }

        public String format(NumberFormat numberFormat) {
            // Only the min/max range is formatted; afterTrade itself is not used here. The ends
            // are compared as formatted text, so 100 and 100 give "100", values that round to the
            // same string also collapse, and 90 and 110 give "90 ~ 110" with a non-breaking space
            // after the tilde.
            final String min = numberFormat.format(afterTradeMin);
            final String max = numberFormat.format(afterTradeMax);
            if (StringUtils.isEqual(min, max)) {
                return min;
            } else {
                return min + " ~\u00A0" + max;
            }
        }

        public boolean hasRange() {
            return isPresent(afterTradeMin) && isPresent(afterTradeMax);
        }
    }

    public static class ImpactPreviewResponse {

        /**
         * One leg of a preview reply, built from a leg sub-message plus the enclosing alert. The
         * final lists start empty, so their getters never return null. The effect and flag lists,
         * the JSON-derived objects and the plain strings stay null when their fields are absent.
         */
        public final boolean success;
        public Integer statusCode;

        public String kcText;
        public String exchange;
        public String conid;
        public String currency;
        public String reference;

        public String note;
        public String cryptoNote;
        public String commission;

        public boolean showPrices;

        public final List<String> comments = new ArrayList<>();
        public final List warnings = new ArrayList<>();
        public final List positions = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();

        public ImpactCurrencyPair impactCurrencies;

        public final List amounts = new ArrayList<>();
        public final List equities = new ArrayList<>();

        public final List exchangeEquities = new ArrayList<>();
        public final List exchangeMargins = new ArrayList<>();
        public final List exchangeLines = new ArrayList<>();

        public final List margins = new ArrayList<>();
        public final List maintenances = new ArrayList<>();

        public OrderFailResponse orderInfo;
        public List effects;
        public List flags;

        public List impactEffects;
        public List impactFlags;
        public OrderData orderData;
        public CashAccountData cashAccountData;
        public JSONObject euCostReport;
        public boolean fundSwapTaxFree;

        // The split over the allocation accounts (parallel lists), the order conditions and the
        // OCA orders of the preview, from the preview JSON. The keys "allocations" (objects with
        // "account", "quantity" and "amount"), "conditions" and "oca_orders" are chosen here; the
        // stand-in server uses the same.
        public final List<String> allocationAccounts = new ArrayList<>();
        public final List<String> allocationQuantities = new ArrayList<>();
        public final List<String> allocationAmounts = new ArrayList<>();
        public String conditions;
        public String ocaOrdersJson;

        public ImpactPreviewResponse() {
            // An empty failed response: success is false, every final list is empty and every
            // other field is null or false.
            this.success = false;
        }

        public ImpactPreviewResponse(AlertMessage message, Message2 msg) {
            // success and the status code are always read. The detailed impact data below is read
            // only on success. Comments, warnings, errors, effects, flags and the trailing fields
            // are read for failed responses too.
            success = AlertFieldIds.SUCCESS.read(msg);
            statusCode = AlertFieldIds.STATUS_CODE.read(msg);
            if (success) {
                kcText = AlertFieldIds.KC_TEXT.read(msg);
                String data = AlertFieldIds.SECONDARY_TEXT.read(msg);

                String legType = AlertFieldIds.LEG_TYPE.read(msg);
                // Leg type "C" takes the cross-currency path: the secondary text is a
                // currency-pair JSON and amounts come from the AMOUNTS field. Every other leg type
                // treats the secondary text as the preview JSON.
                if (StringUtils.isEqual(legType, "C")) {
                    // cross-currency impact
                    if (StringUtils.isNotEmpty(data)) {
                        impactCurrencies = new ImpactCurrencyPair(data);
                    }
                    final String amountsString = AlertFieldIds.AMOUNTS.read(msg);
                    if (StringUtils.isNotEmpty(amountsString)) {
                        amounts.addAll(SplitUtils.split(amountsString, ";"));
                    }
                } else {
                    // not "C" (cross-currency) legType
                    if (data != null) {
                        // A JSONException anywhere in this block is logged and ends it early. For
                        // example, an allocation without "account" leaves conditions and
                        // ocaOrdersJson null, while orderData and the allocation entries read so
                        // far keep their values.
                        try {
                            JSONObject dataObj = new JSONObject(data);
                            orderData = OrderData.parse(dataObj);
                            cashAccountData = CashAccountData.parse(dataObj);
                            euCostReport = dataObj.optJSONObject("eu_cost_report");
                            // The report is wrapped with a fresh request number only when the auth
                            // store enables EU reports. Otherwise the raw "eu_cost_report" object
                            // is kept unwrapped.
                            if (Control.getInstance().getAuthStore().isEuReportEnabled()) {
                                if (euCostReport != null) {
                                    euCostReport = wrapEuCostReport(euCostReport, getRequestCounter().incrementAndGet());
                                } else {
                                    euCostReport = null;
                                }
                            }
                            fundSwapTaxFree = dataObj.optBoolean("fund_swap_tax_free");
                            JSONArray allocations = dataObj.optJSONArray("allocations");
                            // The three allocation lists grow together, so index i in each refers
                            // to the same allocation. A missing quantity or amount becomes an
                            // empty string through optString.
                            for (int i = 0; allocations != null && i < allocations.length(); i++) {
                                JSONObject allocation = allocations.getJSONObject(i);
                                allocationAccounts.add(allocation.getString("account"));
                                allocationQuantities.add(allocation.optString("quantity"));
                                allocationAmounts.add(allocation.optString("amount"));
                            }
                            Object conditionsValue = dataObj.opt("conditions");
                            // Any JSON value, whether object, array or scalar, is kept as its
                            // toString text.
                            conditions = conditionsValue != null ? conditionsValue.toString() : null;
                            Object ocaOrders = dataObj.opt("oca_orders");
                            ocaOrdersJson = ocaOrders != null ? ocaOrders.toString() : null;
                        } catch (JSONException e) {
                            CommonUtils2.logErrorWithCause(
                                    "OrderPreviewMessageResponse has data in FIX(8082), but failed to parse it as JSON.",
                                    e
                            );
                        }
                    }
                    // AMOUNTS is read only when no preview JSON was parsed, including when the
                    // secondary text was absent or failed to parse.
                    if (orderData == null) {
                        final String amountsString = AlertFieldIds.AMOUNTS.read(msg);
                        if (StringUtils.isNotEmpty(amountsString)) {
                            amounts.addAll(SplitUtils.split(amountsString, ";"));
                        }
                    }
                    // Equities, margins, maintenances and positions are read from their
                    // ";"-separated fields only when the JSON gave no cash account data.
                    if (cashAccountData == null) {
                        final String equitiesString = AlertFieldIds.EQUITIES.read(msg);
                        if (StringUtils.isNotEmpty(equitiesString)) {
                            equities.addAll(SplitUtils.split(equitiesString, ";"));
                        }

                        final String marginsString = AlertFieldIds.MARGINS.read(msg);
                        if (StringUtils.isNotEmpty(marginsString)) {
                            margins.addAll(SplitUtils.split(marginsString, ";"));
                        }
                        final String maintenancesString = AlertFieldIds.MAINTENANCES.read(msg);
                        if (StringUtils.isNotEmpty(maintenancesString)) {
                            maintenances.addAll(SplitUtils.split(maintenancesString, ";"));
                        }
                        final String positionString = AlertFieldIds.POSITIONS.read(msg);
                        if (StringUtils.isNotEmpty(positionString)) {
                            positions.addAll(SplitUtils.split(positionString, ";"));
                        }
                    }
                }

                note = AlertFieldIds.NOTE.read(msg);

                // Exchange values are collected from every sub-message of the whole alert, not
                // only this leg's msg, so in a multi-leg preview every leg gets the same exchange
                // lists. Each of the three values is added only when non-empty, so the three lists
                // need not line up by index.
                final PipeVector exchangeTags = AlertUtils.findAll(AlertFieldIds.EXCHANGE_EQUITY.getTag(), message.getMessages());
                for (int i = 0; i < exchangeTags.size(); i++) {
                    final Message2 tag = (Message2) exchangeTags.get(i);
                    final String exchangeEquityString = AlertFieldIds.EXCHANGE_EQUITY.read(tag);
                    if (StringUtils.isNotEmpty(exchangeEquityString)) {
                        exchangeEquities.add(exchangeEquityString);
                    }

                    final String exchangeMarginString = AlertFieldIds.EXCHANGE_MARGIN.read(tag);
                    if (StringUtils.isNotEmpty(exchangeMarginString)) {
                        exchangeMargins.add(exchangeMarginString);
                    }

                    final String exchangeLine = AlertFieldIds.EXCHANGE_LINE.read(tag);
                    if (StringUtils.isNotEmpty(exchangeLine)) {
                        exchangeLines.add(exchangeLine);
                    }
                }
            }

            // getList accepts a field that holds either a list or a single value; empty entries
            // are skipped.
            for (String comment : (List<String>) getList(msg, AlertFieldIds.COMMENTS.getTag())) {
                if (StringUtils.isNotEmpty(comment)) {
                    comments.add(comment);
                }
            }

            for (String warning : (List<String>) getList(msg, AlertFieldIds.WARNINGS.getTag())) {
                if (StringUtils.isNotEmpty(warning)) {
                    try {
                        // A warning that QualifiedName rejects, such as one ending in "/", is
                        // logged and dropped.
                        warnings.add(new QualifiedName(warning));
                    } catch (IllegalArgumentException e) {
                        CommonUtils2.logError("Malformed warning in tag '7035', no message text: " + warning);
                    }
                }
            }

            for (String error : (List<String>) getList(msg, AlertFieldIds.ERRORS.getTag())) {
                if (StringUtils.isNotEmpty(error)) {
                    errors.add(error);
                }
            }

            final String orderInfoString = AlertFieldIds.ORDER_INFO.read(msg);
            if (StringUtils.isNotEmpty(orderInfoString)) {
                // The fail response is built from the whole leg message and is created only when
                // the order info field is non-empty.
                orderInfo = new OrderFailResponse(msg);
            }

            // Secondary effects and flags go to effects and flags, primary ones to impactEffects
            // and impactFlags. Each stays null when its field is empty.
            effects = ImpactEffect.readSecondaryEffects(msg);
            flags = ImpactFlag.readSecondaryFlags(msg);

            impactEffects = ImpactEffect.readEffects(msg);
            impactFlags = ImpactFlag.readFlags(msg);

            commission = AlertFieldIds.COMMISSION.read(msg);
            cryptoNote = AlertFieldIds.CRYPTO_NOTE.read(msg);
            conid = AlertFieldIds.CONID.read(msg);
            exchange = AlertFieldIds.EXCHANGE.read(msg);
            currency = AlertFieldIds.CURRENCY.read(msg);
            // A missing show-prices value falls back to false.
            showPrices = CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.SHOW_PRICES.read(msg), false);
            reference = AlertFieldIds.REFERENCE.read(msg);
        }

        public static List parseAll(AlertMessage alertMessage) {
            // Creates one response per sub-message carrying a CONID tag, in the order
            // AlertUtils.findAll returns them. Each response also gets the whole alert, which it
            // uses for its exchange lines.
            List out = new ArrayList();

            final PipeVector contracts = AlertUtils.findAll(AlertFieldIds.CONID.getTag(), alertMessage.getMessages());
            for (int i = 0; i < contracts.size(); i++) {
                Message2 message = (Message2) contracts.get(i);
                out.add(new ImpactPreviewResponse(alertMessage, message));
            }
            return out;
        }

        public static List getList(Message2 msg, final int tagId) {
            // A List value is returned as it is, any other non-null value becomes a one-element
            // list of its text, and null becomes an empty list, so callers never loop over null.
            final Object value = msg.get(tagId);
            if (value instanceof List) {
                return (List) value;
            }

            if (value != null) {
                return Collections.singletonList(value.toString());
            }

            return Collections.emptyList();
        }

        public static boolean hasMessage(ImpactPreviewResponse response) {
            // True when any of the four effect or flag lists exists, even an empty one. A flags
            // field holding only a malformed item yields an empty non-null list and still counts.
            return response != null && (
                response.getImpactEffects() != null
                    ||
                response.getEffects() != null
                    ||
                response.getFlags() != null
                    ||
                response.getImpactFlags() != null);
        }

        public boolean isValidPreview() {
            // A preview is valid only when the leg succeeded and no error text was collected.
            return isSuccess() && CommonUtils2.isCollectionEmpty(getErrors());
        }

        public OrderData getOrderData() {
            return orderData;
        }

        public String getStatusText() {
            return kcText;
        }

        public String getAmount() {
            // amounts is read by position: index 0 is the amount, 1 the equity and 2 the margin
            // value, and each getter returns "" when the list is shorter; e.g. two amounts make
            // getMarginValue return "".
            return amounts.size() > 0 ? (String) amounts.get(0) : "";
        }

        public String getConid() {
            return conid;
        }

        public List<String> getMaintenance() {
            return maintenances;
        }

        public List<String> getMargin() {
            return margins;
        }

        public String getNote() {
            return note;
        }

        public String getReference() {
            return reference;
        }

        public List getPosition() {
            return positions;
        }

        public String getCommission() {
            return commission;
        }

        public String getMarginValue() {
            return amounts.size() > 2 ? (String) amounts.get(2) : "";
        }

        public List getWarnings() {
            return warnings;
        }

        public final JSONObject wrapEuCostReport(JSONObject src, int reqId) throws JSONException {
            // Produces {"requestID": "<n>", "data": src}, with the number stored as a string.
            JSONObject result = new JSONObject();
            result.put("requestID", Integer.toString(reqId));
            result.put("data", src);
            return result;
        }

        public List getExchangeLines() {
            return exchangeLines;
        }

        public List getExchangeMargins() {
            return exchangeMargins;
        }

        public List getExchangeEquities() {
            return exchangeEquities;
        }

        public String getExchange() {
            return exchange;
        }

        public String getCurrency() {
            return currency;
        }

        public boolean getShowPrices() {
            return showPrices;
        }

        public CashAccountData getCashAccountData() {
            return cashAccountData;
        }

        public List<String> getComments() {
            return comments;
        }

        public List<String> comments() {
            return comments;
        }

        public String getEquity() {
            return amounts.size() > 1 ? (String) amounts.get(1) : "";
        }

        public boolean isSuccess() {
            return success;
        }

        public ImpactCurrencyPair getImpactCurrencies() {
            return impactCurrencies;
        }

        public String getCryptoNote() {
            return cryptoNote;
        }

        public Integer getStatusCode() {
            return statusCode;
        }

        public OrderFailResponse getOrderInfo() {
            return orderInfo;
        }


        public List<String> getEquityList() {
            return equities;
        }

        public List<String> getErrors() {
            return errors;
        }

        public List<String> errors() {
            return errors;
        }

        public JSONObject getEuCostReport() {
            return euCostReport;
        }

        public void setEuCostReport(JSONObject euCostReport) {
            this.euCostReport = euCostReport;
        }


        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            // The amount, equity, margin and maintenance lists are always printed; the other lists
            // only when non-empty. Each part ends with ", ".
            builder.append("Order Preview Response(").append(success ? "OK" : "Failed").append(") ");
            builder.append("Amount=").append(amounts).append(", ");
            builder.append("Equity=").append(equities).append(", ");
            builder.append("Margin=").append(margins).append(", ");
            builder.append("Maintenance=").append(maintenances).append(", ");
            if (!positions.isEmpty()) {
                builder.append("Position=").append(positions).append(", ");
            }
            if (!comments.isEmpty()) {
                builder.append("Comments=").append(comments).append(", ");
            }
            if (!warnings.isEmpty()) {
                builder.append("Warnings=").append(warnings).append(", ");
            }
            if (!errors.isEmpty()) {
                builder.append("Errors=").append(errors).append(", ");
            }
            return builder.toString();
        }

        public List getEffects() {
            return effects;
        }

        public List getFlags() {
            return flags;
        }

        public List getImpactEffects() {
            return impactEffects;
        }

        public List getImpactFlags() {
            return impactFlags;
        }

        public boolean isFundSwapTaxFree() {
            return fundSwapTaxFree;
        }

        public List<String> getAllocationAccounts() {
            return allocationAccounts;
        }

        public List<String> getAllocationQuantities() {
            return allocationQuantities;
        }

        public List<String> getAllocationAmounts() {
            return allocationAmounts;
        }

        public String getConditions() {
            return conditions;
        }

        public String getOcaOrdersJson() {
            return ocaOrdersJson;
        }
    }

}
