/*
 * Holds the order rules the server sends for an order ticket: prices, size limits, price increment
 * thresholds with labels, order types, times in force, presets and display formats. fromMessage
 * fills one instance from an AlertMessage. It reads plain fields from its Message2, and
 * thresholds, labels, presets and info from the parsed alert data. The price rule is built lazily
 * on the first getPriceRules call and then kept. The order-type list is cached until setOrderTypes
 * changes the types. The static formatters are shared, and formatPlain and getMinimumIncrement
 * reset PLAIN_FORMAT's fraction digits on each call.
 */
package orders;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.GsonBuilder;

import account.Account;
import account.AllocationDataHolder;
import app.contracts.SecurityType;
import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.Message2;
import app.logging.StringSplitter;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.util.BaseUIUtil;
import control.Control;
import control.FractionalPrice;
import control.PriceRule;
import utils.CommonUtils2;
import utils.NumberUtils;
import utils.OptionalValue;
import utils.PipeVector;
import utils.StringVector;

public class OrderRulesResponse {

    public static final DecimalFormat PRICE_FORMAT;
    public static final DecimalFormat PLAIN_FORMAT;

    public Double limitPrice;
    public Double stopPrice;
    public Integer priceDisplayRule;
    public String priceDisplayValue;
    public Integer requiredMultiple;
    public String accountId;

    public Double orderSize;
    public Integer sizeIncrement;

    public String optAccounts;
    public String orderTypes;
    public MuniCompliance displayInfo;

    public String unitName;

    /**
     * OrderDestination entries built by parseTifs, numbered in the order they were received.
     */
    public List tifs;
    public OrderPresets ruleData;
    public OrderRulesType type;
    public PriceRule priceRules;
    /**
     * -1 until fromMessage sets the receive time or fromSnapshot sets the snapshot's sequence.
     */
    public long timestamp = -1;
    public boolean priceTickRounded;
    public boolean quantityAdjustable;

    /**
     * Market rule id strings split from the received field; getAllocationRanges returns this same
     * list.
     */
    public List marketRuleIds = new ArrayList();

    /**
     * Cache for getRules; it is emptied when setOrderTypes gets a different type string.
     */
    public TypedOrderList cachedRules;

    /**
     * Parallel to incrementLabels by index. findIncrementLabel walks them in order and stops at
     * the first threshold the price does not reach.
     */
    public double[] priceThresholds;
    public final StringVector incrementLabels = new StringVector();
    public boolean fractionalAllowed;
    public String priceFormatKey;
    /** How an off-scale price is rendered, shown in the off-scale error. */
    public String offScaleMessage;
    public String sizeFormatKey;
    public Integer sizeDecimals;
    public Integer priceDecimals;
    public Integer displayMultiple;
    /**
     * Has exactly the received number of decimals when decimals were sent; otherwise it is the
     * shared PRICE_FORMAT.
     */
    public DecimalFormat priceFormatter;
    public Double maxOrderSize;
    public String rawRules;
    public boolean modifiable;
    public OrderSignature ruleTable;
    public OrderRulesExtras extras;
    public String warnings;
    public String marketRules;
    public boolean overnightEligible;

    /**
     * True for a positive whole-number quantity that is below the multiple or not divisible by it:
     * with multiple 100, 50 and 150 are off and 200 is not. Quantities
     * PriceIncrementRule.isFractional accepts, a null multiple and quantities of zero or less are
     * never off.
     */
    public static boolean isOffMultiple(double quantity,
                                        Integer multiple) {
        return !PriceIncrementRule.isFractional(quantity) && multiple != null && quantity > 0 && (quantity < multiple || quantity % multiple != 0);
    }

    public static OrderRulesResponse fromMessage(AlertMessage alert) {
        OrderRulesResponse result = new OrderRulesResponse();
        Message2 message = alert.getMessage();

        // Receive time; fromSnapshot overwrites it with the snapshot's sequence.
        result.setTimestamp(System.currentTimeMillis());
        result.setAccountId(alert.getAccount());
        result.setLimitPrice(AlertFieldIds.LIMIT_PRICE.get(message));

        String stop = AlertFieldIds.STOP_PRICE.get(message);
        result.setStopPrice(stop != null ? NumberUtils.toDouble(stop) : null);
        // These two must be set before getPriceRules is first called below, since the price rule
        // is built from them once and then cached.
        result.setPriceDisplayRule(AlertFieldIds.PRICE_DISPLAY_RULE.get(message));
        result.setPriceDisplayValue(AlertFieldIds.PRICE_DISPLAY_VALUE.get(message));

        result.setSizeIncrement(AlertFieldIds.SIZE_INCREMENT.get(message));
        Number larpSize = AlertFieldIds.ORDER_SIZE.get(message);
        result.setOrderSize(larpSize != null ? larpSize.doubleValue() : null);


        result.setMaxOrderSize(CommonUtils2.toDoubleValue(AlertFieldIds.MAX_ORDER_SIZE.get(message)));

        result.setRequiredMultiple(AlertFieldIds.REQUIRED_MULTIPLE.get(message));
        result.setOptAccounts(AlertFieldIds.OPT_ACCOUNTS.get(message));
        result.setOrderTypes(AlertFieldIds.ORDER_TYPES.get(message));
        result.setTifs(AlertFieldIds.TIFS.get(message));

        result.setUnitName(AlertFieldIds.UNIT_NAME.get(message));
        result.setPriceFormatKey(AlertFieldIds.PRICE_FORMAT_KEY.get(message));
        result.offScaleMessage = AlertFieldIds.PRICE_RENDERING_HINT.get(message);

        // The formatter uses the decimals as received, while setPriceDecimals may store 16
        // instead.
        Integer decimals = AlertFieldIds.PRICE_DECIMALS.get(message);
        result.setPriceDecimals(decimals);
        if (decimals != null) {
            DecimalFormat priceFormatter = NumberUtils.createDefaultFormat();
            priceFormatter.setMinimumFractionDigits(decimals);
            priceFormatter.setMaximumFractionDigits(decimals);
            priceFormatter.setGroupingUsed(false);
            result.setPriceFormatter(priceFormatter);
        } else {
            result.setPriceFormatter(PRICE_FORMAT);
        }

        result.setSizeDecimals(AlertFieldIds.SIZE_DECIMALS.get(message));

        result.setSizeFormatKey(AlertFieldIds.SIZE_FORMAT_KEY.getString(message));
        result.setDisplayMultiple(AlertFieldIds.DISPLAY_MULTIPLE.get(message));

        boolean isFractional = CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.FRACTIONAL_ALLOWED.get(message), false);
        result.setFractionalAllowed(isFractional);

        String optMarketRuleIdsStr = AlertFieldIds.MARKET_RULE_IDS.getString(message);
        if (!StringUtils.isEmpty(optMarketRuleIdsStr)) {
            // String.split treats the separator as a regular expression.
            String separator = Control.getInstance().getSettings().useAllocationSeparator() ? AllocationDataHolder.SEPARATOR : ",";
            result.marketRuleIds.addAll(Arrays.asList(optMarketRuleIdsStr.split(separator)));
        }

        Message2 tagMsg = AlertUtils.parse(alert.getData());
        List thresholds = tagMsg.getAll(AlertFieldIds.PRICE_THRESHOLDS.getId());
        List labels = tagMsg.getAll(AlertFieldIds.PRICE_INCREMENTS.getId());

        int rulesCount = thresholds.size();
        // Sized before the loop because addIncrement writes by index; labels must have at least as
        // many entries as thresholds.
        result.priceThresholds = new double[rulesCount];

        PriceRule rules = result.getPriceRules();

        for (int i = 0; i < rulesCount; i++) {
            // Each threshold string is parsed into a number with the price rules.
            result.addIncrement(rules.parseAuto((String) thresholds.get(i)).getValue(), (String) labels.get(i), i);
        }

        // The fractional flag is set on the rules before the presets JSON is parsed with them.
        rules.setFractional(isFractional);
        String json = AlertFieldIds.ORDER_PRESETS.getAt(tagMsg, 0);
        result.setRuleData(OrderPresets.fromJson(json, rules));
        // The same presets JSON is also read by Gson into the rule table and kept raw for
        // getRawRules.
        result.ruleTable = new GsonBuilder().create().fromJson(json, OrderSignature.class);
        result.rawRules = json;

        // Having no thresholds is logged but not refused; the response then has no increment
        // labels.
        if (rulesCount == 0) {
            CommonUtils2.logError("Empty price increment rules received:" + alert);
        }

        String infoMessage = AlertFieldIds.DISPLAY_INFO.get(tagMsg);
        if (infoMessage != null) {
            // Set only when the info tag is present, so otherwise displayInfo stays null.
            result.setDisplayInfo(MuniCompliance.parseOrNull(infoMessage));
        }

        result.setFractionalAllowed(isFractional);
        rules.setFractional(isFractional);

        result.priceTickRounded = AlertFieldIds.PRICE_TICK_ROUNDED.get(message);
        result.setQuantityAdjustable(CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.QUANTITY_ADJUSTABLE.get(message), false));
        result.setModifiable(CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.MODIFIABLE.get(message), false));
        result.overnightEligible = CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.IS_US_OVERNIGHT_TRADING.get(message), false);
        result.warnings = AlertFieldIds.WARNINGS.get(message);
        result.marketRules = AlertFieldIds.MARKET_RULE_IDS.get(message);
        result.extras = new OrderRulesExtras(CommonUtils2.valueOrDefaultBoolean(AlertFieldIds.COST_IMPACT.get(message), false),
                AlertFieldIds.OVERNIGHT_AD_TEXT.get(message));

        return result;
    }

    public static OrderRulesResponse fromSnapshot(OrderKey snapshot) {
        // The snapshot's name is used as the alert text, and the timestamp fromMessage set is
        // replaced by the snapshot's sequence.
        OrderRulesResponse response = fromMessage(new AlertMessage(snapshot.getName()));
        response.setTimestamp(snapshot.getSequence());
        return response;
    }

    /**
     * Splits a semicolon-separated list, keeps the known times in force and logs the rest. order
     * counts only the kept entries, so "A;B;C" with B unknown gives A at 0 and C at 1. Null or
     * empty input gives an empty list.
     */
    public static List parseTifs(String value) {
        List result = new ArrayList();
        if (StringUtils.isNotEmpty(value)) {
            StringSplitter st = new StringSplitter(value, ";");
            int order = 0;
            while (st.hasMoreTokens()) {
                String tif = st.nextToken();
                if (OrderDestination.isKnownTimeInForce(tif)) {
                    result.add(new OrderDestination(tif, order));
                    order++;
                } else {
                    CommonUtils2.logError(String.format("OrderRulesResponse.parseTifs: unknown tif \"%s\"", tif));
                }
            }
        }
        return result;
    }

    /**
     * Divides by the display multiple only when it is above 1: 500 with a multiple of 100 shows as
     * 5.0. Null, zero and maximum values, a null rules object, and multiples of 1 or less leave
     * the value as it is.
     */
    public static Double scaleForDisplay(Double value, OrderRulesResponse rules) {
        if (CommonUtils2.isNullOrZeroOrMax(value) || rules == null || !rules.hasMultiple()) {
            return value;
        }
        return value / (CommonUtils2.valueOrDefaultInt(rules.getDisplayMultiple(), 1));
    }

    public static OrderRulesResponse createDefault() {
        String defaultIncrement = "1";
        return createWithIncrement(defaultIncrement);
    }

    /**
     * One threshold at 1 with the given label. findIncrementLabel starts its index at 0, so it
     * returns that label for any price.
     */
    public static OrderRulesResponse createWithIncrement(String ruleString) {
        OrderRulesResponse response = new OrderRulesResponse();
        response.priceThresholds = new double[1];
        response.addIncrement(1, ruleString, 0);
        return response;
    }

    /**
     * Uses the given formatter, or PRICE_FORMAT when none is given, only when
     * OrderUtils.isForecastOrSellType is true; otherwise the value is written plainly.
     */
    public static String formatValue(double value,
                                     SecurityType secType,
                                     char side,
                                     DecimalFormat priceFormatter) {
        if (OrderUtils.isForecastOrSellType(side, secType)) {
            return priceFormatter != null ? priceFormatter.format(value) : PRICE_FORMAT.format(value);
        }
        return formatPlain(value);
    }

    /**
     * Whole values print without decimals, so 5.0 gives "5". Others get as many fraction digits as
     * their shortest decimal form, so 1.25 gets 2 and prints as 1.25.
     */
    public static String formatPlain(double value) {
        long asLong = (long) value;
        if (value == asLong) {
            return Long.toString(asLong);
        }
        PLAIN_FORMAT.setMaximumFractionDigits(BigDecimal.valueOf(value).scale());
        return PLAIN_FORMAT.format(value);
    }

    /**
     * leavesOnly returns the bare number. For AMOUNT, USD puts "$" in front (a formatted "10"
     * becomes "$10") and any other non-empty currency follows after a space. For QUANTITY, the
     * unit name goes before or after the number as BaseUIUtil.isUnitPrefixed says. Passing null to
     * formatValue means no custom formatter is ever used here.
     */
    public static String formatWithUnit(Double quantity,
                                        boolean leavesOnly,
                                        SecurityType secType,
                                        char side,
                                        QuantityDisplayMode displayMode,
                                        String unitName,
                                        String currency) {
        String result = formatValue(quantity, secType, side, null);

        if (leavesOnly) {
            return result;
        }
        switch (displayMode) {
            case AMOUNT:
                if ("USD".equals(currency)) {
                    result = "$" + result;
                } else if (StringUtils.isNotEmpty(currency)) {
                    result = result + ' ' + currency;
                }
                break;
            case QUANTITY:
                if (StringUtils.isNotEmpty(unitName)) {
                    if (BaseUIUtil.isUnitPrefixed()) {
                        result = unitName + ' ' + result;
                    } else {
                        result = result + ' ' + unitName;
                    }
                }
                break;
        }
        return result;
    }

    /**
     * leavesOnly returns the formatted number, and a non-empty template is filled with it by
     * String.format and returned. Otherwise, with showSudSymbol and a unit name, the number is
     * rewritten plainly. With blockAmount, a non-empty symbol from
     * OrderUtils.getCurrencySymbolIfUsd goes in front; else the unit name follows. The text is
     * then wrapped for bidirectional display. Without those flags the formatter's output is
     * returned.
     */
    public static String formatWithTemplate(Double quantity,
                                            boolean leavesOnly,
                                            String template,
                                            SecurityType secType,
                                            String unitName,
                                            boolean showSudSymbol,
                                            char side,
                                            boolean blockAmount,
                                            DecimalFormat formatter,
                                            boolean showAmount) {
        String result = formatValue(quantity, secType, side, formatter);

        if (leavesOnly) {
            return result;
        }

        if (StringUtils.isNotEmpty(template)) {
            return String.format(template, result);
        }


        if (showSudSymbol && StringUtils.isNotEmpty(unitName)) {
            String postfix = null;
            if (blockAmount) {
                postfix = OrderUtils.getCurrencySymbolIfUsd(unitName, showAmount);
            }
            if (StringUtils.isNotEmpty(postfix)) {
                result = postfix + formatPlain(quantity);
            } else {
                result = formatPlain(quantity) + ' ' + unitName;
            }
            return BaseUIUtil.wrapWithBidi(result).toString();
        }
        return result;
    }

    public static boolean hasAdjustableQuantity(OrderRulesResponse response) {
        return response != null && response.isQuantityAdjustable();
    }

    public boolean hasIncrements() {
        return incrementLabels.size() > 0;
    }

    public void setType(OrderRulesType type) {
        this.type = type;
    }

    public String getRawRules() {
        return rawRules;
    }

    /**
     * Rounding half-down to priceDecimals must leave the value unchanged: with 2 decimals, 1.23
     * passes and 1.234 is off scale. With null or zero decimals, any value
     * PriceIncrementRule.isFractional accepts is off scale.
     */
    public boolean isOffScale(double value) {
        return PriceIncrementRule.isFractional(value) && (CommonUtils2.isNullOrZero(priceDecimals) || BigDecimal.valueOf(value).setScale(priceDecimals, RoundingMode.HALF_DOWN).doubleValue() != value);
    }

    public Double getLimitPrice() {
        return limitPrice;
    }

    /**
     * Depends only on its arguments, not on this response's fields; isValidFor and isAdjustable
     * below do the same.
     */
    public boolean isLimitRoundingRequired(Account account, Double limitPrice, SecurityType type) {
        return SecurityType.isStock(type) && PriceIncrementRule.isFractional(limitPrice) && account != null && !account.allowsFractions();
    }

    public void setLimitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public boolean isValidFor(String orderType, Double limitPrice) {
        return PriceIncrementRule.isFractional(limitPrice) && StringUtils.isNotEmpty(orderType);
    }

    /**
     * Taken from the presets' limit price validation text; null without presets, as is the
     * tooltip-based suffix below.
     */
    public String getDisplayPrefix() {
        return getRuleResult().isPresent() ? ((OrderPresets) getRuleResult().get()).getLimitPriceValidation() : null;
    }

    public boolean isAdjustable(OrderTypeSpec spec, Double price) {
        return PriceIncrementRule.isFractional(price) && spec != null && !spec.hasFractionalQuantity();
    }

    public String getDisplaySuffix() {
        return getRuleResult().isPresent() ? ((OrderPresets) getRuleResult().get()).getLimitPriceTooltip() : null;
    }

    public boolean isOffRequiredMultiple(double qty) {
        return isOffMultiple(qty, requiredMultiple);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public MuniCompliance getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(MuniCompliance displayInfo) {
        this.displayInfo = displayInfo;
    }

    public void setFractionalAllowed(boolean fractionalAllowed) {
        this.fractionalAllowed = fractionalAllowed;
    }

    public void setOptAccounts(String optAccounts) {
        this.optAccounts = optAccounts;
    }

    /** The presets of the rules (as {@link #getRuleData()}). */
    public OrderPresets getPresets() {
        return ruleData;
    }

    public OrderPresets presets() {
        return ruleData;
    }

    /** The price of the value under the price rules, or null when there are none or the value is null. */
    public FractionalPrice toPriceOrNull(Double value) {
        PriceRule rule = getPriceRules();
        return rule != null ? rule.toPriceOrNull(value) : null;
    }

    public OrderPresets getRuleData() {
        return ruleData;
    }

    public void setRuleData(OrderPresets ruleData) {
        this.ruleData = ruleData;
    }

    public utils.OptionalValue getRuleResult() {
        return OptionalValue.ofNullable(ruleData);
    }

    public Double getOrderSize() {
        return orderSize;
    }

    public void setOrderSize(Double orderSize) {
        this.orderSize = orderSize;
    }

    public String getOrderTypes() {
        return orderTypes;
    }

    public void setOrderTypes(String orderTypes) {
        // Compared without regard to case, and only a real change clears the cached order-type
        // list, so that getRules rebuilds it.
        if (!CommonUtils2.equalsIgnoreCase(this.orderTypes, orderTypes)) {
            this.orderTypes = orderTypes;
            if (!CommonUtils2.isCollectionEmpty(cachedRules)) {
                cachedRules.clear();
            }
        }
    }

    public void setQuantityAdjustable(boolean quantityAdjustable) {
        this.quantityAdjustable = quantityAdjustable;
    }

    public boolean isQuantityAdjustable() {
        return quantityAdjustable;
    }

    public void setPriceDisplayRule(Integer priceDisplayRule) {
        this.priceDisplayRule = priceDisplayRule;
    }

    /**
     * Writes the price at index nth, which must lie inside priceThresholds, but appends the label.
     * Calls must therefore come with nth 0, 1, 2 and so on for labels to line up with thresholds.
     */
    public void addIncrement(double price, String tick, int nth) {
        priceThresholds[nth] = price;
        incrementLabels.add(tick);
    }

    public void setPriceDisplayValue(String priceDisplayValue) {
        this.priceDisplayValue = priceDisplayValue;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public String getIncrementLabel(int i) {
        return incrementLabels.getString(i);
    }

    // label of the last threshold that the price reaches
    public String findIncrementLabel(double price) {
        int index = 0;
        // With thresholds 0, 1 and 10 and price 5, the loop keeps index 1 and stops at 10; a price
        // below the first threshold still gives label 0.
        for (int i = 0; i < priceThresholds.length && price >= priceThresholds[i]; i++) {
            index = i;
        }
        return incrementLabels.getString(index);
    }

    public String findIncrementLabelForPrice(String price) {
        // Parses the text with the price rules before the lookup.
        return findIncrementLabel(getPriceRules().parse(price).getValue());
    }

    public boolean hasApplicableRule() {
        // True only when presets exist and report isApplicable.
        return getRuleResult().filter((Predicate<OrderPresets>) OrderPresets::isApplicable).isPresent();
    }

    public List getMarketRuleIds() {
        return marketRuleIds;
    }

    // smallest step allowed by the price decimals, e.g. "0.01" for two decimals
    public String getMinimumIncrement() {
        // Null or zero decimals give no increment.
        if (CommonUtils2.isNullOrZero(priceDecimals)) {
            return null;
        }
        double increment = 1.0 / Math.pow(10.0, priceDecimals);
        // Sets the shared formatter's digits so that a value such as 0.001 for 3 decimals is not
        // cut short.
        PLAIN_FORMAT.setMaximumFractionDigits(priceDecimals);
        return PLAIN_FORMAT.format(increment);
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public Integer getDisplayMultiple() {
        return displayMultiple;
    }

    public void setDisplayMultiple(Integer displayMultiple) {
        this.displayMultiple = displayMultiple;
    }

    public Integer getSizeDecimals() {
        return sizeDecimals;
    }

    public void setSizeDecimals(Integer sizeDecimals) {
        this.sizeDecimals = sizeDecimals;
    }

    public void setPriceDecimals(Integer priceDecimals) {
        // When SecurityType.isTradingReady() is true, 16 is stored whatever was passed.
        this.priceDecimals = SecurityType.isTradingReady() ? Integer.valueOf(16) : priceDecimals;
    }

    public Integer getPriceDecimals() {
        return priceDecimals;
    }

    public Integer getRequiredMultiple() {
        return requiredMultiple;
    }

    public void setRequiredMultiple(Integer requiredMultiple) {
        this.requiredMultiple = requiredMultiple;
    }

    public Double getMaxOrderSize() {
        return maxOrderSize;
    }

    /**
     * A size the rules refuse: missing or not positive, above the maximum order size, or off the
     * size increment.
     */
    public boolean isInvalidSize(Double size) {
        if (size == null || size <= 0) {
            return true;
        }
        if (maxOrderSize != null && size > maxOrderSize) {
            return true;
        }
        // size % sizeIncrement is computed on doubles: size 250 with increment 100 leaves 50 and
        // is refused, while 300 passes. A null or non-positive increment skips this check.
        return sizeIncrement != null && sizeIncrement > 0 && size % sizeIncrement != 0;
    }

    /** The size limits for the user: the increment and the maximum, when the rules have them. */
    public String getSizeRules() {
        // Gives "increment 100, max 5000.0" when both are set and an empty string when neither is.
        StringBuilder sb = new StringBuilder();
        if (sizeIncrement != null) {
            sb.append("increment ").append(sizeIncrement);
        }
        if (maxOrderSize != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("max ").append(maxOrderSize);
        }
        return sb.toString();
    }

    public void setMaxOrderSize(Double maxOrderSize) {
        this.maxOrderSize = maxOrderSize;
    }

    public String getPriceFormatKey() {
        return priceFormatKey;
    }

    public String getOffScaleMessage() {
        return offScaleMessage;
    }

    public void setPriceFormatKey(String priceFormatKey) {
        this.priceFormatKey = priceFormatKey;
    }

    /** The template that sizes are shown with (String.format with the formatted value). */
    public String valueFormat() {
        return sizeFormatKey;
    }

    public String getSizeFormatKey() {
        return sizeFormatKey;
    }

    public void setSizeFormatKey(String sizeFormatKey) {
        this.sizeFormatKey = sizeFormatKey;
    }

    public boolean isPriceTickRounded() {
        return priceTickRounded;
    }

    public Integer getSizeIncrement() {
        return sizeIncrement;
    }

    public void setSizeIncrement(Integer sizeIncrement) {
        this.sizeIncrement = sizeIncrement;
    }

    public DecimalFormat getPriceFormatter() {
        return priceFormatter;
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public void setPriceFormatter(DecimalFormat priceFormatter) {
        this.priceFormatter = priceFormatter;
    }

    public void setStopPrice(Double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public boolean hasTifRule() {
        return getRuleResult().filter((Predicate<OrderPresets>) OrderPresets::isScenario).isPresent();
    }

    public List getTifs() {
        return tifs;
    }

    public void setTifs(String value) {
        tifs = parseTifs(value);
    }

    /** The allocation ids the rules allow, as received in the market rule ids. */
    public List getAllocationRanges() {
        return marketRuleIds;
    }

    /**
     * Each character of optAccounts becomes one entry.
     */
    public PipeVector getOptAccountChars() {
        PipeVector list = new PipeVector();
        if (StringUtils.isNotEmpty(optAccounts)) {
            int len = optAccounts.length();
            for (int i = 0; i < len; i++) {
                list.add(new Character(optAccounts.charAt(i)));
            }
        }
        return list;
    }

    /**
     * Builds the list from the semicolon-separated orderTypes on the first call that finds types,
     * and caches it; allowedOnly keeps only types whose isAvailable is true. The flag is not part
     * of the cache, so the first call that caches a list decides it until setOrderTypes changes
     * the types. When no types are set or none pass, an empty list is cached, the next call
     * rebuilds, and a new empty list is returned.
     */
    public TypedOrderList getRules(boolean allowedOnly) {
        if (CommonUtils2.isCollectionEmpty(cachedRules)) {
            TypedOrderList newRules = new TypedOrderList();
            if (StringUtils.isNotEmpty(orderTypes)) {
                StringSplitter st = new StringSplitter(orderTypes, ";");
                while (st.hasMoreTokens()) {
                    String str = st.nextToken();
                    OrderTypeSpec tos = new OrderTypeSpec(str);
                    if (!allowedOnly || tos.getOrderType().isAvailable()) {
                        newRules.add(tos);
                    }
                }
                cachedRules = newRules;
            }
        }
        return !CommonUtils2.isCollectionEmpty(cachedRules) ? cachedRules : new TypedOrderList();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public PriceRule priceRule() {
        return getPriceRules();
    }

    public PriceRule getPriceRule() {
        return getPriceRules();
    }

    /**
     * Built once from priceDisplayRule and priceDisplayValue and then kept; setting either later
     * does not rebuild it.
     */
    public PriceRule getPriceRules() {
        if (priceRules == null) {
            priceRules = PriceRule.parseRule(priceDisplayRule, priceDisplayValue);
        }
        return priceRules;
    }

    public OrderRulesType type() {
        return type;
    }

    /** The rules hold a price that was rounded to the tick. */
    public static boolean hasRoundedPrice(OrderRulesResponse rules) {
        return rules != null && rules.isPriceTickRounded();
    }

    /** The presets of the rules, if any, are supported by this client. */
    public boolean isSupported() {
        // True without presets; otherwise the presets' unsupported flag decides.
        return ruleData == null || !ruleData.unsupported;
    }

    /** The cash quantity step of the rules (the size decimals, logged as "cashInc" in OrderUtils). */
    public Integer getCashQtyIncrement() {
        return sizeDecimals;
    }

    /** The share quantity step of the rules. */
    public Integer getSharesQtyIncrement() {
        return sizeIncrement;
    }

    /** The price as the price rules write it (e.g. with a fraction for bonds). */
    public String formatPriceText(double price) {
        // Goes through getPriceRules, so it builds the cached price rule if that has not happened
        // yet.
        return getPriceRules().toPrice(price).toString();
    }

    /** The price increment at this price (as findIncrementLabelForPrice): the step of a price list around it. */
    public String convertPrice(String price) {
        return findIncrementLabelForPrice(price);
    }

    public String toPriceString(Double price) {
        return price != null ? formatPriceText(price) : null;
    }

    public double roundToPrecision(double price) {
        return roundToPrecisionValue(price);
    }

    /**
     * Rounds half-down to priceDecimals: with 2 decimals, 1.235 becomes 1.23 and 1.236 becomes
     * 1.24. Values PriceIncrementRule.isFractional rejects, and null or zero decimals, return the
     * price unchanged.
     */
    public double roundToPrecisionValue(double price) {
        if (PriceIncrementRule.isFractional(price) && !CommonUtils2.isNullOrZero(priceDecimals)) {
            return BigDecimal.valueOf(price).setScale(priceDecimals, RoundingMode.HALF_DOWN).doubleValue();
        } else {
            return price;
        }
    }

    public String getRuleOrderTypes() {
        return getRuleResult().isPresent() ? ((OrderPresets) getRuleResult().get()).getEcAskPriceTooltip() : null;
    }

    /**
     * A null multiple, or a multiple of zero or one, means no display scaling.
     */
    public boolean hasMultiple() {
        return !CommonUtils2.isNullOrZero(displayMultiple) && displayMultiple > 1;
    }

    public OrderRulesType getType() {
        return type;
    }

    @Override
    public String toString() {
        // requiredMultiple appears only when set, and the increment shows the first label or "NOT
        // AVAILABLE".
        StringBuffer sb = new StringBuffer();
        sb.append("OrderRulesResponse[");
        sb.append("limitPrice=").append(limitPrice).append(", ");
        sb.append("stopPrice=").append(stopPrice).append(", ");
        sb.append("orderSize=").append(orderSize).append(", ");
        sb.append("sizeIncrement=").append(sizeIncrement).append(", ");
        sb.append("orderTypes=").append(orderTypes).append(", ");
        sb.append("optAccounts=").append(optAccounts).append(", ");
        sb.append("priceDisplayRule=").append(priceDisplayRule).append(", ");
        sb.append("priceDisplayValue=").append(priceDisplayValue).append(", ");
        if (requiredMultiple != null) {
            sb.append("requiredMultiple=").append(requiredMultiple).append(", ");
        }
        sb.append("priceIncrement=").append(hasIncrements() ? getIncrementLabel(0) : "NOT AVAILABLE").append("]");
        return sb.toString();
    }

    static {
        // PLAIN_FORMAT has grouping off so that large numbers print without separators; its
        // fraction digits are set by each caller.
        PRICE_FORMAT = NumberUtils.createFormat("0.000");
        PLAIN_FORMAT = NumberUtils.createDefaultFormat();
        PLAIN_FORMAT.setGroupingUsed(false);
    }

    public enum QuantityDisplayMode {
        QUANTITY,
        AMOUNT
    }

    public boolean isOvernightEligible() {
        return overnightEligible;
    }

    /** The warnings the server sent with the rules; null without any. */
    public String getWarnings() {
        return warnings;
    }

    /** The market rules of the (event) contract; null without any. */
    public String getMarketRules() {
        return marketRules;
    }

    public OrderRulesExtras getExtras() {
        return extras;
    }
}
