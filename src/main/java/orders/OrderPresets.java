/*
 * Parses an order-rules JSON payload into the starting values for an order and records which
 * preset fields the rules reject. The constructor reads the first order type under "DV" into an
 * OrderPreset, the general values under "D" and the flags under "FG". Rule ids from all of these
 * collect in the shared invalidFields set. Static helpers then combine responses: mergePresets
 * lays a newer response over the current one, and mergeAttachPresets grafts a profit-taker or
 * stop-loss preset onto a parent. buildSecondaryRulesRequest builds a request with the same "D"
 * and "DV" sections and field keys that the constructor reads.
 */
package orders;

import account.Account;
import account.AllocationDataHolder;

import app.logging.StringUtils;

import control.AllowedFeatures;
import control.Control;
import control.FractionalPrice;
import control.PriceRule;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

public class OrderPresets {
    /**
     * The numbers passed here are the same three ids that parseTimeInForce adds by hand when TIF
     * is invalid, so the two places must stay in step.
     */
    public static final OrderPreset.PresetField TIF_FIELD = new OrderPreset.PresetField("TIF"                  ,         8,14,15);
    public static final OrderPreset.PresetField SIZE_FIELD =  new OrderPreset.PresetField("SIZE"               ,            2 );
    public static final OrderPreset.PresetField CASH_SIZE_FIELD =  new OrderPreset.PresetField("CASH_SIZE"     ,            2);
    public static final OrderPreset.PresetField DSZ_FIELD =  new OrderPreset.PresetField("DSZ"               ,            3);
    /**
     * Raw set of rule ids from the preset, TIF and numeric fields. LinkedHashSet keeps the first
     * insertion order and drops duplicates. getInvalidFields and getUnsupportedPresets return this
     * same live set, and the merge helpers add to it.
     */
    public Set invalidFields;
    public boolean unsupported;
    public OrderPreset preset;
    public TimeInForce timeInForce;
    public String pax;
    public String marketTif;
    public String defaultAccount;
    public boolean differentDefaultAccount;
    /**
     * Null means the key was missing or not a number. Double.MAX_VALUE means the payload held the
     * invalid or empty marker (see parseDoubleField).
     */
    public Double size;
    public Double cashSize;
    public Double dsz;
    /**
     * Null unless PMALGO is present and not JSON null, which lets mergePresets skip it.
     */
    public Boolean pmAlgo;
    public String strategy;
    public String error;
    public String pn;
    public boolean costReport;
    /**
     * Both bounds fall back to Double.MAX_VALUE when their key is missing or not a number, so
     * MAX_VALUE here means "not given" rather than a real limit.
     */
    public Double priceMin;
    public Double priceMax;
    public Double ecPayout;
    public String limitPriceValidation;
    public String limitPriceTooltip;
    public String ecAskPriceTooltip;
    public boolean noChild;
    public boolean pns;
    public boolean scenario;
    public boolean alloc;
    public boolean mvec;
    /**
     * Null when the payload has no "FG" array, false once the array exists, and true if it holds
     * BLK.
     */
    public Boolean blocked;
    public boolean closeOnly;
    public String displayMessageUrl;

    public OrderPresets(String jsonPayload, PriceRule priceRule) {
        // Created first, so the getters and merge helpers see a set even when the payload is empty
        // or fails to parse.
        invalidFields = new LinkedHashSet();
        if (StringUtils.isNotEmpty(jsonPayload)) {
            try {
                JSONObject arrRootObj = new JSONObject(jsonPayload);
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logDebug("OrderPresets<> json=" + arrRootObj);
                }
                // A missing or non-object "DV" gives null here, which leaves preset null and adds
                // no order-type rule ids.
                JSONObject dvJsonObject = arrRootObj.optJSONObject("DV");
                Iterator<String> dvOrderTypeKeyIter = null;
                if (dvJsonObject != null) {
                    dvOrderTypeKeyIter = dvJsonObject.keys();
                }
                // Only the first order type under "DV" is read.
                if (dvOrderTypeKeyIter != null && dvOrderTypeKeyIter.hasNext()) {
                    String dvOrderTypeToken = dvOrderTypeKeyIter.next();
                    OrderTypeToken ot = OrderTypeToken.fromDisplayName(dvOrderTypeToken);
                    // An unknown order type becomes an unsupported preset only when the token is
                    // the invalid marker itself. Any other unknown token leaves preset null.
                    if (OrderTypeToken.INVALID.equals(ot)) {
                        if (OrderPreset.isInvalid(dvOrderTypeToken)) {
                            OrderPreset op = new OrderPreset();
                            op.setOrderType(OrderTypeToken.INVALID);
                            setPreset(op);
                            invalidFields.add(16);
                            // Makes isApplicable() return false, and mergePresets carries this
                            // flag forward.
                            unsupported = true;
                        }
                    } else {
                        // getJSONObject throws if the value is not an object. The catch below then
                        // skips the whole "D" and "FG" parsing, while any fields set earlier are
                        // kept.
                        JSONObject orderTypeJsonData = dvJsonObject.getJSONObject(dvOrderTypeToken);
                        OrderPreset op = OrderPreset.create(ot, orderTypeJsonData, priceRule);
                        if (op != null) {
                            setPreset(op);
                            invalidFields.addAll(op.getRuleIds());
                        }
                    }
                    if (Control.isDebugEnabled()) {
                        CommonUtils2.logDebug(" invalidFields=" + invalidFields);
                    }
                }
                JSONObject apiSupportJsonObject = arrRootObj.optJSONObject("D");
                if (apiSupportJsonObject != null) {
                    // Runs after the DV step, so the TIF ids join whatever the preset already
                    // added.
                    this.timeInForce = parseTimeInForce(apiSupportJsonObject);
                    // Without a PAX key, pax becomes "5".
                    this.pax = apiSupportJsonObject.optString("PAX", "5");
                    this.marketTif = apiSupportJsonObject.optString("MKT_TIF");
                    boolean isPreferredAccountEnabled = AllowedFeatures.isPreferredAccountEnabled();
                    // The default account is read only when the preferred-account feature is on.
                    // Otherwise it stays null and differentDefaultAccount is false whatever the
                    // payload says.
                    defaultAccount = isPreferredAccountEnabled ? apiSupportJsonObject.optString("DEFAULT_ACCT") : null;
                    differentDefaultAccount = isPreferredAccountEnabled && apiSupportJsonObject.optBoolean("HAS_DIFFERENT_DEFAULT_ACCT");
                    size = parseDoubleField(apiSupportJsonObject, SIZE_FIELD);
                    cashSize = parseDoubleField(apiSupportJsonObject, CASH_SIZE_FIELD);
                    dsz = parseDoubleField(apiSupportJsonObject, DSZ_FIELD);
                    // isNull is true for a missing key too. getBoolean throws on a value that is
                    // not a boolean, and that aborts the rest of the parse.
                    pmAlgo = !apiSupportJsonObject.isNull("PMALGO") ? apiSupportJsonObject.getBoolean("PMALGO") : null;
                    strategy = apiSupportJsonObject.optString("STRATEGY");
                    // ERR, PN, COST_REPORT and displayMessage are read from the root object, yet
                    // only when "D" is present. Without "D", error, pn and displayMessageUrl stay
                    // null.
                    error = arrRootObj.optString("ERR");
                    pn = arrRootObj.optString("PN");
                    // The EU cost-report simulation feature turns costReport on even when the
                    // payload leaves out COST_REPORT.
                    this.costReport = AllowedFeatures.euCostReportSimulation.isEnabled() || arrRootObj.optBoolean("COST_REPORT");
                    priceMin = apiSupportJsonObject.optDouble("PRICE_MIN", Double.MAX_VALUE);
                    priceMax = apiSupportJsonObject.optDouble("PRICE_MAX", Double.MAX_VALUE);
                    ecPayout = apiSupportJsonObject.optDouble("EC_PAYOUT", Double.MAX_VALUE);
                    limitPriceValidation = apiSupportJsonObject.optString("LIMIT_PRICE_VALIDATION");
                    limitPriceTooltip = apiSupportJsonObject.optString("LIMIT_PRICE_TOOLTIP");
                    ecAskPriceTooltip = apiSupportJsonObject.optString("EC_ASK_PRICE_TOOLTIP");
                    JSONObject displayMessageData = arrRootObj.optJSONObject("displayMessage");
                    if (displayMessageData != null) {
                        this.displayMessageUrl = displayMessageData.optString("url");
                    }
                }
                JSONArray flags = arrRootObj.optJSONArray("FG");
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logDebug(" FLAGS=" + flags);
                }
                if (flags != null) {
                    this.blocked = false;
                    // Each known flag can only set its field to true, so the reverse order does
                    // not change the result, and unknown flags are ignored. Matching ignores case,
                    // so "blk" also sets blocked.
                    for (int i = flags.length() - 1; i >= 0; --i) {
                        String flagValue = flags.getString(i);
                        if (StringUtils.equalsIgnoreCase(flagValue, "BLK")) {
                            this.blocked = true;
                        } else if (StringUtils.equalsIgnoreCase(flagValue, "CLS")) {
                            this.closeOnly = true;
                        } else if (StringUtils.equalsIgnoreCase(flagValue, "SCN")) {
                            this.scenario = true;
                        } else if (StringUtils.equalsIgnoreCase(flagValue, "PNS")) {
                            this.pns = true;
                        } else if (StringUtils.equalsIgnoreCase(flagValue, "NOCHILD")) {
                            this.noChild = true;
                        } else if (StringUtils.equalsIgnoreCase(flagValue, "ALLOC")) {
                            this.alloc = true;
                        } else if (StringUtils.equalsIgnoreCase(flagValue, "MVEC")) {
                            this.mvec = true;
                        }
                    }
                }
            } catch (JSONException e) {
                // The error is logged and not rethrown, so the object is still built and keeps
                // every field set before the failing step.
                CommonUtils2.logError("Could not parse json payload (8082) from OrderRulesResponse message.");
            }
        } else {
            // An empty payload leaves every field at its default and invalidFields empty. fromJson
            // returns null for this case instead.
            CommonUtils2.logError("JSON payload (8082) in OrderRulesResponse message is null. Cannot create Order Presets.");
        }
    }

    /** The ids of the preset fields the rules reject (empty when all are supported). */
    public Set getUnsupportedPresets() {
        return invalidFields;
    }

    /**
     * For a profit-taker, the parent receives the attach response's profit-taker preset, or a
     * LIMIT default. For a stop-loss it receives the attach response's stop-loss preset, or an
     * INVALID default. Any other type attaches nothing but still adds the parent preset's rule
     * ids. The parent's error is then replaced by the attach response's error, even when the
     * parent has no preset.
     */
    public static void mergeAttachPresets(OrderRulesType attachType, OrderPresets parent, OrderPresets attachPresets) {
        if (parent == null || attachPresets == null) {
            return;
        }
        OrderPreset parentPreset = parent.getPreset();
        if (parentPreset != null) {
            OrderPreset attachPreset = attachPresets.getPreset();
            if (OrderRulesType.ATTACH_PROFIT_TAKER == attachType) {
                if (attachPreset != null) {
                    attachPreset = attachPreset.getProfitTakerPreset();
                }
                parentPreset.setProfitTakerPreset((attachPreset != null) ? attachPreset : defaultProfitTakerPreset());
            } else if (OrderRulesType.ATTACH_STOP_LOSS == attachType) {
                if (attachPreset != null) {
                    attachPreset = attachPreset.getStopLossPreset();
                }
                parentPreset.setStopLossPreset((attachPreset != null) ? attachPreset : defaultStopLossPreset());
            }
            parent.getInvalidFields().addAll(parentPreset.getRuleIds());
        }
        parent.setError(attachPresets.getError());
    }

    /**
     * Fallback when the attach response has no profit-taker preset: a LIMIT preset with no prices
     * set here.
     */
    public static OrderPreset defaultProfitTakerPreset() {
        OrderPreset ptp = new OrderPreset();
        ptp.setOrderType(OrderTypeToken.LIMIT);
        return ptp;
    }

    /**
     * Unlike the profit-taker default, this preset carries rule id 11 in its own rule ids.
     */
    public static OrderPreset defaultStopLossPreset() {
        OrderPreset sl = new OrderPreset();
        sl.setOrderType(OrderTypeToken.INVALID);
        sl.getRuleIds().add(11);
        return sl;
    }

    /**
     * Updates currentOrderPresets in place with a newer response. A nullable value is copied only
     * when the new one is non-null; for example, a current size of 100 with a new size of null
     * keeps 100. Price bounds, flags, pax, strategy, the default account and the other fields not
     * named here keep their current values.
     */
    public static void mergePresets(OrderPresets currentOrderPresets, OrderPresets newOrderPresets) {
        if (currentOrderPresets == null || newOrderPresets == null) {
            return;
        }
        if (newOrderPresets.getSize() != null) {
            currentOrderPresets.setSize(newOrderPresets.getSize());
        }
        if (newOrderPresets.getCashSize() != null) {
            currentOrderPresets.setCashSize(newOrderPresets.getCashSize());
        }
        if (newOrderPresets.getTimeInForce() != null) {
            currentOrderPresets.setTimeInForce(newOrderPresets.getTimeInForce());
        }
        if (newOrderPresets.getDsz() != null) {
            currentOrderPresets.setDsz(newOrderPresets.getDsz());
        }
        if (newOrderPresets.getPmAlgo() != null) {
            currentOrderPresets.setPmAlgo(newOrderPresets.getPmAlgo());
        }
        // Unsupported can only turn on: a newer response never clears it.
        if (newOrderPresets.getUnsupported()) {
            currentOrderPresets.setUnsupported(true);
        }
        if (newOrderPresets.getEcAskPriceTooltip() != null) {
            currentOrderPresets.setEcAskPriceTooltip(newOrderPresets.getEcAskPriceTooltip());
        }
        // With both presets present, only the new preset's non-null values overwrite. A missing
        // new preset turns the current one INVALID. With no current preset, the new one is taken
        // as it is, even if it is null.
        OrderPreset currentPreset = currentOrderPresets.getPreset();
        OrderPreset newPreset = newOrderPresets.getPreset();
        if (currentPreset != null) {
            if (newPreset != null) {
                if (newPreset.getOrderType() != null) {
                    currentPreset.setOrderType(newPreset.getOrderType());
                }
                if (newPreset.getLimitPrice() != null) {
                    currentPreset.setLimitPrice(newPreset.getLimitPrice());
                }
                if (newPreset.getPriceCap() != null) {
                    currentPreset.setPriceCap(newPreset.getPriceCap());
                }
                if (newPreset.getStopPrice() != null) {
                    currentPreset.setStopPrice(newPreset.getStopPrice());
                }
                if (newPreset.getSizeIncrement() != null) {
                    currentPreset.setSizeIncrement(newPreset.getSizeIncrement());
                }
                if (newPreset.getUnit() != null) {
                    currentPreset.setUnit(newPreset.getUnit());
                }
                if (newPreset.getPriceIncrement() != null) {
                    currentPreset.setPriceIncrement(newPreset.getPriceIncrement());
                }
                if (newPreset.getRoundingUnit() != null) {
                    currentPreset.setRoundingUnit(newPreset.getRoundingUnit());
                }
            } else {
                currentPreset.setOrderType(OrderTypeToken.INVALID);
            }
        } else {
            currentOrderPresets.setPreset(newPreset);
        }
        // Rule ids only accumulate, so an id added by an earlier response stays in the set.
        if (newPreset != null) {
            currentOrderPresets.getInvalidFields().addAll(newPreset.getRuleIds());
        }
        // The error is always replaced, so a null error in the newer response sets it to null.
        currentOrderPresets.setError(newOrderPresets.getError());
    }

    /**
     * Skips null values, so the request leaves out any value the caller did not give.
     */
    public static void putIfNotNull(JSONObject outJson, String key, Object value) throws JSONException {
        if (value != null) {
            outJson.put(key, value);
        }
    }

    /**
     * Switches to a LIMIT order at initialPrice, but only when the rules response lists LIMIT
     * among its order types. Otherwise it logs a warning and changes nothing. When LIMIT is
     * allowed, the error is set to "" and a NONE time in force becomes DAY, even when there is no
     * preset to change.
     */
    public static void convertToDefaultLimitOrder(OrderPresets orderPresets, Double initialPrice, OrderRulesResponse orderRulesResponseData) {
        if (orderPresets == null) {
            return;
        }
        String newOrderTypeToken = OrderTypeToken.LIMIT.getCode();
        AbstractCollection rules = orderRulesResponseData.getRules(true);
        if (!rules.contains(new OrderTypeSpec(newOrderTypeToken))) {
            CommonUtils2.logWarning(String.format("OrderPresets.convertToDefaultLimitOrderWithInitialPrice->%s failed, %s is NOT supported(%s)", new Object[]{initialPrice, newOrderTypeToken, rules}));
            return;
        }
        OrderPreset orderPreset = orderPresets.getPreset();
        if (orderPreset != null) {
            orderPreset.setOrderType(OrderTypeToken.LIMIT);
            orderPreset.setLimitPrice(initialPrice);
        }
        orderPresets.setError("");
        if (TimeInForce.NONE.equals(orderPresets.getTimeInForce())) {
            orderPresets.setTimeInForce(TimeInForce.DAY);
        }
    }

    /**
     * Returns null for an empty payload, whereas the constructor would build an object holding
     * only defaults.
     */
    public static OrderPresets fromJson(String json, PriceRule priceRule) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return new OrderPresets(json, priceRule);
    }

    /**
     * Builds {"D": {...}, "DV": {mainOrderType: {...}}}. Size, cash size, DSZ and TIF go under
     * "D". The prices and increments go under the order type only when isNested is false, and ORTH
     * goes there whenever it is given. Prices and the rounding unit pass through toDisplayValue,
     * which formats them with the price rule. Returns null if building fails.
     */
    public static JSONObject buildSecondaryRulesRequest(PriceRule priceRule, OrderRulesType rulesType, boolean isNested, Object sizeValue, Object cashSizeValue, Object dszValue, String mainOrderType, Object limitPriceValue, Object stopPriceValue, Object roundingUnitValue, Object priceIncValue, Object sizeIncValue, Object tifValue, Object orthValue, Object unitValue, String attachOrderType, Object attachStopPriceValue, Object attachLimitPriceValue) {
        try {
            JSONObject rulesRequest = new JSONObject();
            JSONObject mainSection = new JSONObject();
            putIfNotNull(mainSection, SIZE_FIELD.getKey(), sizeValue);
            putIfNotNull(mainSection, CASH_SIZE_FIELD.getKey(), cashSizeValue);
            putIfNotNull(mainSection, DSZ_FIELD.getKey(), dszValue);
            putIfNotNull(mainSection, TIF_FIELD.getKey(), tifValue);
            rulesRequest.put("D", mainSection);
            JSONObject highLevelSection = new JSONObject();
            JSONObject mainOrderSection = new JSONObject();
            if (!isNested) {
                putIfNotNull(mainOrderSection, OrderPreset.LIMIT_PRICE_FIELD.getKey(), toDisplayValue(priceRule, limitPriceValue));
                putIfNotNull(mainOrderSection, OrderPreset.STOP_PRICE_FIELD.getKey(), toDisplayValue(priceRule, stopPriceValue));
                putIfNotNull(mainOrderSection, OrderPreset.PRICE_INCREMENT_FIELD.getKey(), priceIncValue);
                putIfNotNull(mainOrderSection, OrderPreset.SIZE_INCREMENT_FIELD.getKey(), sizeIncValue);
                putIfNotNull(mainOrderSection, OrderPreset.UNIT_FIELD.getKey(), unitValue);
                putIfNotNull(mainOrderSection, OrderPreset.ROUNDING_UNIT_FIELD.getKey(), toDisplayValue(priceRule, roundingUnitValue));
            }
            putIfNotNull(mainOrderSection, "ORTH", orthValue);
            // A bracket matches both this test and the next one, so it gets both PTOD and SLOD.
            // PTOD always holds an empty object under the LIMIT display name.
            if (rulesType == OrderRulesType.ATTACH_PROFIT_TAKER || rulesType == OrderRulesType.ATTACH_BRACKET) {
                JSONObject ptodJson = new JSONObject();
                ptodJson.put(OrderTypeToken.LIMIT.getDisplayName(), new JSONObject());
                mainOrderSection.put("PTOD", ptodJson);
            }
            if (rulesType == OrderRulesType.ATTACH_STOP_LOSS || rulesType == OrderRulesType.ATTACH_BRACKET) {
                // Without an attached order type the stop-loss section is keyed "invalid" and left empty.
                String slodOrderType = "invalid";
                JSONObject slodInnerJson = new JSONObject();
                if (attachOrderType != null) {
                    putIfNotNull(slodInnerJson, OrderPreset.LIMIT_PRICE_FIELD.getKey(), toDisplayValue(priceRule, attachLimitPriceValue));
                    putIfNotNull(slodInnerJson, OrderPreset.STOP_PRICE_FIELD.getKey(), toDisplayValue(priceRule, attachStopPriceValue));
                    slodOrderType = attachOrderType;
                }
                JSONObject slodJson = new JSONObject();
                slodJson.put(slodOrderType, slodInnerJson);
                mainOrderSection.put("SLOD", slodJson);
            }
            highLevelSection.put(mainOrderType, mainOrderSection);
            rulesRequest.put("DV", highLevelSection);
            return rulesRequest;
        } catch (JSONException e) {
            // Returns null, so callers must handle a request that could not be built.
            CommonUtils2.logError("Could not create secondary order rules request");
            return null;
        }
    }

    /**
     * Returns "" unless template, askPrice, askSize and oppositeBidPrice are all non-empty.
     * bidPrice and bidSize are not checked and go through defaultString. Example: "${askPrice} x
     * ${askSize}" with "1.5" and "200" gives "1.5 x 200".
     */
    public static String fillTemplate(String template, String askPrice, String askSize, String oppositeBidPrice, String bidPrice, String bidSize) {
        if (!StringUtils.isNotEmpty(template) || !StringUtils.isNotEmpty(askPrice) || !StringUtils.isNotEmpty(askSize) || !StringUtils.isNotEmpty(oppositeBidPrice)) {
            return "";
        }
        return template.replace("${askPrice}", askPrice).replace("${askSize}", askSize).replace("${oppositeBidPrice}", oppositeBidPrice).replace("${bidPrice}", StringUtils.defaultString(bidPrice)).replace("${bidSize}", StringUtils.defaultString(bidSize)).replace("${oppositeAskPrice}", oppositeBidPrice);
    }

    /**
     * Only a Double is converted, and only when the price rule gives a FractionalPrice. Strings,
     * other numbers, nulls and values the rule turns down come back unchanged.
     */
    public static Object toDisplayValue(PriceRule priceRule, Object value) {
        if (priceRule == null || value == null || !(value instanceof Double)) {
            return value;
        }
        FractionalPrice fractionPrice = priceRule.toPriceOrNull((Double) value);
        if (fractionPrice != null) {
            return fractionPrice.formatPlain();
        }
        return value;
    }

    public boolean isCostReport() {
        return costReport;
    }

    public String getLimitPriceValidation() {
        return limitPriceValidation;
    }

    public String getLimitPriceTooltip() {
        return limitPriceTooltip;
    }

    /** The lowest price the order may have. */
    public Double minPrice() {
        // Same field as getPriceMin, so it can be Double.MAX_VALUE when PRICE_MIN was missing.
        return priceMin;
    }

    /** The highest price the order may have. */
    public Double maxPrice() {
        return priceMax;
    }

    public Double getPriceMax() {
        return priceMax;
    }

    public Double getPriceMin() {
        return priceMin;
    }

    public String getMarketTif() {
        return marketTif;
    }

    /**
     * Reads the key as text so marker strings can be told apart from numbers. A missing or empty
     * value gives null. The invalid marker adds the field id to invalidFields and gives
     * Double.MAX_VALUE. The empty marker gives Double.MAX_VALUE without adding an id. Other text
     * is parsed, so "25" gives 25.0, and text that does not parse gives null.
     */
    public final Double parseDoubleField(JSONObject apiSupportJsonObject, OrderPreset.PresetField presetField) {
        String s = apiSupportJsonObject.optString(presetField.getKey());
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        if (OrderPreset.isInvalid(s)) {
            invalidFields.add(presetField.getId());
            return Double.MAX_VALUE;
        }
        if (OrderPreset.isEmpty(s)) {
            return Double.MAX_VALUE;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The invalid marker adds ids 8, 14 and 15 and gives NONE. The empty marker gives NONE without
     * adding ids. Other text is looked up with TimeInForce.find, with false as its second
     * argument.
     */
    public TimeInForce parseTimeInForce(JSONObject apiSupportJsonObject) {
        String tifVal = apiSupportJsonObject.optString(TIF_FIELD.getKey());
        if (OrderPreset.isInvalid(tifVal)) {
            invalidFields.add(8);
            invalidFields.add(14);
            invalidFields.add(15);
            return TimeInForce.NONE;
        }
        if (OrderPreset.isEmpty(tifVal)) {
            return TimeInForce.NONE;
        }
        return TimeInForce.find(tifVal, false);
    }

    /**
     * Passes pax through StringUtils.defaultString. pax is null only when no "D" section was
     * parsed.
     */
    public String getPax() {
        return StringUtils.defaultString(pax);
    }

    public String getPn() {
        return StringUtils.defaultString(pn);
    }

    public void setUnsupported(boolean unsupported) {
        this.unsupported = unsupported;
    }

    public boolean getUnsupported() {
        return unsupported;
    }

    /** Presets apply unless the payload marked them unsupported. */
    public boolean isApplicable() {
        return !unsupported;
    }

    public Double getSize() {
        return size;
    }

    public void setSize(Double size) {
        this.size = size;
    }

    public boolean isCloseOnly() {
        return closeOnly;
    }

    public boolean isPns() {
        return pns;
    }

    public boolean isScenario() {
        return scenario;
    }

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    public void setTimeInForce(TimeInForce timeInForce) {
        this.timeInForce = timeInForce;
    }

    public Boolean getPmAlgo() {
        return pmAlgo;
    }

    public void setPmAlgo(Boolean pmAlgo) {
        this.pmAlgo = pmAlgo;
    }

    public boolean isNoChild() {
        return noChild;
    }

    public Double getCashSize() {
        return cashSize;
    }

    public void setCashSize(Double cashSize) {
        this.cashSize = cashSize;
    }

    /**
     * defaultAccount is null when the preferred-account feature was off at parse time and "" when
     * the key was missing. Either way no lookup is made and null is returned.
     */
    public Account getAllocation() {
        String accountQualifiedId = defaultAccount;
        if (StringUtils.isEmpty(accountQualifiedId)) {
            return null;
        }
        return AllocationDataHolder.findAccount(accountQualifiedId);
    }

    public OrderPreset getPreset() {
        return preset;
    }

    public void setPreset(OrderPreset preset) {
        this.preset = preset;
    }

    public boolean isDifferentDefaultAccount() {
        return differentDefaultAccount;
    }

    public boolean isAlloc() {
        return alloc;
    }

    public String getDisplayMessageUrl() {
        return displayMessageUrl;
    }

    public Double getDsz() {
        return dsz;
    }

    public void setDsz(Double dsz) {
        this.dsz = dsz;
    }

    public String getEcAskPriceTooltip() {
        return ecAskPriceTooltip;
    }

    public void setEcAskPriceTooltip(String ecAskPriceTooltip) {
        this.ecAskPriceTooltip = ecAskPriceTooltip;
    }

    /**
     * Same field as getEcPayout, which is Double.MAX_VALUE when EC_PAYOUT was missing or not a
     * number.
     */
    public Double ecPayout() {
        return ecPayout;
    }

    public Double getEcPayout() {
        return ecPayout;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getStrategy() {
        return strategy;
    }

    /**
     * Returns the live set, which mergePresets and mergeAttachPresets add to directly.
     */
    public Set getInvalidFields() {
        return invalidFields;
    }

    /**
     * Null means no "FG" array was received, which is different from false.
     */
    public Boolean getBlocked() {
        return blocked;
    }
}
