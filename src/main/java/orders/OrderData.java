/*
 * Presents an order to an order-entry form through one wide accessor interface, in two forms.
 * PresetOrderData builds values for a new order from an OrderRulesResponse and its preset rule
 * data. RulesOrderData reads an existing order's OrderStatusRecord and uses its rules response
 * only to parse price text and look up order types. The interface's default methods read fields of
 * statusRecord() and return null without one; PresetOrderData does not override statusRecord, so
 * for it those defaults give null and isOrderModification is false. Both classes decide
 * isFormValid through the shared isPresetApplicable check.
 */
package orders;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationMethods;
import account.AllocationTarget;
import app.logging.Logger;
import app.logging.StringUtils;
import control.Control;
import control.FractionalPrice;
import control.TradeAction;
import atws.shared.activity.orders.OrderParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.PrefixedLogger2;

/**
 * Most getters may return null: RulesOrderData returns null until its record is ready, and
 * PresetOrderData returns null for fields a new order does not have, so callers must check each
 * value.
 */
public interface OrderData extends OrderParams {
    Object getAdjustmentFactor();

    Object getAllocationMethod();

    Object getAllocationName();

    Object getAllocationTarget();

    Object getPercentage();

    String getCurrency();

    Object getExpiration();

    String getFirmCode();

    String getNotes();

    Object getQuantity();

    Object getLimitPrice();

    Object getTrailingValue();

    Object getSecondaryPrice();

    Object getOrderStatus();

    Double getCommission();

    boolean isMarked();

    Object getTimeInForce();

    /**
     * PresetOrderData returns its argument unchanged; RulesOrderData adds an existing positive
     * fill to it.
     */
    Double adjustAmount(Double amount);

    String getSymbolCode();

    String getOrderNote();

    Boolean isEnabledFlag();

    Object getPriceIncrement();

    Object getRouteId();

    Object getStopType();

    Object getFillQuantity();

    Object getPortfolioRules();

    Object getDisplayValue();

    Object getMarkerChar();

    String getExchangeCode();

    /**
     * PresetOrderData always reports true; RulesOrderData reports true only once its record exists
     * and is ready.
     */
    boolean hasData();

    Object getDisplayPrice();

    Object getPreviewText();

    Object getMinQuantity();

    Object getMaxPrice();

    Object getTargetValue();

    boolean isPrimary();

    Object getPercentChange();

    Object getPreviewSymbol();

    Object getInitialQuantity();

    String getTimeZone();

    Long getRecordId();

    Object getLegCount();

    boolean isActive();

    Object getAdjustedTotal();

    Boolean isAutoRoll();

    Object getExtraInfo();

    Boolean isConfirmed();

    Object getExpiryOption();

    Object getSecondaryRoute();

    Object getStrategyName();

    Object getAccountType();

    Double getFeeAmount();

    String getUnderlying();

    Object getCollateral();

    boolean isNotCancellable();

    Object getSizeLimit();

    Integer getCount();

    boolean needsReview();

    Object getLinkedOrderId();

    Object getSourceName();

    String getBaseCurrency();

    Object getMarketPrice();

    boolean isFormValid();

    Object getSelectedIds();

    Object getBrokerName();

    Object getLimitAmount();

    Object getRouteOptions();

    Object getDisplayName();

    boolean canSubmit();

    Object getAccountNumber();

    String getTitle();

    String getFlagText();

    Object getAmount();

    default String getRemark() {
        return null;
    }

    /** The order id: the id of the order's record. */
    default Long getOrderId() {
        // For PresetOrderData this is always null; for RulesOrderData it is null until the record
        // is ready.
        return getRecordId();
    }

    /** The status code of the order, or null when it has none yet. */
    default String getStatus() {
        // PresetOrderData reports its flagged Boolean as the status object, so this gives the text
        // "true" or "false"; RulesOrderData has no status object, so it gives null.
        Object status = getOrderStatus();
        return status != null ? status.toString() : null;
    }

    default String status() {
        return getStatus();
    }

    default boolean hasOrderStatus() {
        // True for PresetOrderData, whose status object is never null, and false for
        // RulesOrderData.
        return getOrderStatus() != null;
    }

    /** The filled quantity. */
    default Number cumFill() {
        Object filled = getFillQuantity();
        // Only a Number is passed on; both classes here return null from getFillQuantity, so
        // cumFill is null for either of them.
        return filled instanceof Number ? (Number) filled : null;
    }

    /** The status record of an existing order; null for an order that has none. */
    default OrderStatusRecord statusRecord() {
        // RulesOrderData overrides this with its record; every record-backed default below keys
        // off this value.
        return null;
    }

    default String ocaGroup() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getOcaGroupId() : null;
    }

    /** The cash amount of a cash order; null for an order sized in units. */
    default Double cashQuantity() {
        OrderStatusRecord r = statusRecord();
        // Needs a record that is cash-sized and carries a total cash size; e.g. a total cash size
        // of 2500 gives 2500.0, while a unit-sized record gives null.
        return r != null && r.isCashQuantity() && r.getTotalCashSize() != null ? r.getTotalCashSize().doubleValue() : null;
    }

    /** The cash amount of a cash order as plain text; null for an order sized in units. */
    default String cashQuantityText() {
        Double cash = cashQuantity();
        // Formatting goes through OrderRulesResponse.formatPlain, so the text follows that
        // helper's number format.
        return cash != null ? OrderRulesResponse.formatPlain(cash) : null;
    }

    /** The order's description. */
    default String getDescription() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getOrderDescription() : null;
    }

    /** The description of the order's status. */
    default String getStatusDescription() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getOrdStatusDescription() : null;
    }

    /** The description of the order's contract. */
    default String getContractDescription() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getDescription1() : null;
    }

    default String limitPriceText() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getLimitPriceText() : null;
    }

    default String auxPriceText() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getAuxPriceText() : null;
    }

    default Double trailingAmount() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getTrailAmount() : null;
    }

    default Double trailingPercent() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getTrailPercent() : null;
    }

    default Double trailingStopPrice() {
        OrderStatusRecord r = statusRecord();
        return r != null ? utils.NumberUtils.toDouble(r.getTrailStopPrice()) : null;
    }

    default Boolean outsideRth() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getOutsideRth() : null;
    }

    /** The first letter of the trailing amount unit; null when it has none. */
    default Character trailingUnit() {
        OrderStatusRecord r = statusRecord();
        String unit = r != null ? r.getTrailingAmountUnit() : null;
        // Only the first character is kept: a unit of "abc" gives 'a'; an empty or missing unit
        // gives null.
        return StringUtils.isNotEmpty(unit) ? unit.charAt(0) : null;
    }

    default Double displaySize() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getDisplay() : null;
    }

    /** The end time of the order (sent as END_TIME, as OrderRequest does). */
    default String goodTillDate() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getEndTime() : null;
    }

    /** The start time of the order (sent as START_TIME, as OrderRequest does). */
    default String goodAfterTime() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getStartTime() : null;
    }

    default Boolean hidden() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getHidden() : null;
    }

    default boolean isAllOrNone() {
        OrderStatusRecord r = statusRecord();
        // Null and false from the record both give false, so unlike the other flags this never
        // returns null.
        return r != null && Boolean.TRUE.equals(r.getAllOrNone());
    }

    default Boolean sweepToFill() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getSweepToFill() : null;
    }

    default Long minQuantity() {
        OrderStatusRecord r = statusRecord();
        Integer min = r != null ? r.getMinQuantity() : null;
        // The record's Integer minimum is widened to Long; e.g. 100 gives 100L, and a missing
        // value stays null.
        return min != null ? min.longValue() : null;
    }

    default String algoStrategy() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getAlgoStrategy() : null;
    }

    default String algoParams() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getAlgoStrategyParams() : null;
    }

    default String orderSource() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getOrderOrigin() : null;
    }

    default String orderRef() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getOrderRef() : null;
    }

    /** The order's JSON payload, which carries its conditions. */
    default String conditionsJson() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getOrderJsonPayload() : null;
    }

    // ---- the order as the parameters of an order screen (OrderParams)

    /** The contract id: the conidex up to its exchange part. */
    @Override
    default String conid() {
        OrderStatusRecord r = statusRecord();
        String conidex = r != null ? r.getConidex() : null;
        // Cuts at the first '@': "123@EX" gives "123"; a conidex with no '@' is returned whole,
        // and null stays null.
        return conidex != null && conidex.indexOf('@') >= 0 ? conidex.substring(0, conidex.indexOf('@')) : conidex;
    }

    @Override
    default Character side() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getSide() : null;
    }

    @Override
    default String account() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.account() : null;
    }

    @Override
    default Long orderId() {
        return getOrderId();
    }

    @Override
    default String orderType() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getOrderType() : null;
    }

    /** An order with a status record exists already, so it is modified. */
    @Override
    default boolean isOrderModification() {
        return statusRecord() != null;
    }

    /** The order was placed already: it has a status record. */
    default boolean isSubmitted() {
        return statusRecord() != null;
    }

    /** A placed order that is still working and may be modified. */
    default boolean isReplaceable() {
        // Needs a record, isActive and needsReview; for RulesOrderData a missing active flag
        // counts as active, so a record with editable fields and no active flag is replaceable.
        return isSubmitted() && isActive() && needsReview();
    }

    @Override
    default String lastPrice() {
        // The limit price text stands in as the last price for the order screen.
        return limitPriceText();
    }

    @Override
    default String timeInForce() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getTif() : null;
    }

    @Override
    default Number size() {
        OrderStatusRecord r = statusRecord();
        return r != null ? r.getQuantity() : null;
    }

    /**
     * Values for a new order derived from an OrderRulesResponse in the constructor. After
     * construction, only allocationMethod, priceOverride and initialPrice are changed by the
     * setters here; every other getter reads the fixed fields or the preset.
     */
    public static class PresetOrderData implements OrderData {
        /** The price the exit orders were first placed around. */
        public String initialPrice;
        /**
         * Origins that may keep a caller's predefined size instead of the preset size on an
         * opening order; see usesPresetSize in the constructor.
         */
        public static final List knownTaxOptTypes = Arrays.asList(new String[]{"MobileOptionRoll", "BetterComboUS", "SingleSidedOptionsChain", "OptionsWizard", "SwapPositions", "CloseLots"});
        /**
         * Origins whose predefined size is kept for a close order even when the rules give a size.
         */
        public static final List closeSizeAllowedOrigins = SingletonLists.singletonList("CloseLots");
        public static final Logger logger = new PrefixedLogger2("AbstractOrderData");
        public AllocationMethods allocationMethod;
        public final Account accountData;
        public final Boolean autoRollFlag;
        public OrderPreset closePreset;
        public final Double defaultSize;
        public boolean flagged;
        public final boolean hasSpecialInstructions;
        public final Double presetSize;
        public final String origin;
        public Double priceOverride;
        public OrderPreset preset;
        public boolean hasPreset = false;
        /**
         * Starts as the DAY code and is replaced by the rules' time in force when preset rule data
         * is used; getRouteId, getLinkedOrderId and getDisplayName all report it.
         */
        public String label = TimeInForce.DAY.getCode();
        public final boolean closing;
        public OrderPreset stopPreset;
        /**
         * The order-type list from getRules(true); canSubmit and needsReview depend on it being
         * non-empty.
         */
        public final TypedOrderList response;

        public static boolean isAllowedTokenType(OrderTypeToken orderTypeToken) {
            // Accepts an empty token, LIMIT or MARKET, and no other type.
            return OrderTypeToken.isEmptyToken(orderTypeToken) || StringUtils.objectsEqual(OrderTypeToken.LIMIT, orderTypeToken) || StringUtils.objectsEqual(OrderTypeToken.MARKET, orderTypeToken);
        }

        public static boolean isAllowedPresetValue(Object obj) {
            // An OrderTypeSpec is judged by its order type and a token directly; anything else is
            // read as a code string, and a null or empty value is tested as a null token.
            return obj instanceof OrderTypeSpec ? isAllowedTokenType(((OrderTypeSpec) obj).getOrderType()) : obj instanceof OrderTypeToken ? isAllowedTokenType((OrderTypeToken) obj) : isAllowedTokenType(!StringUtils.isNullOrEmpty(obj) ? OrderTypeToken.fromCode(StringUtils.asString(obj)) : null);
        }

        public static boolean isPresetApplicable(boolean hasAttachedOrders, Object orderType, char action, String strategy) {
            // Presets apply only with no attached orders, a given and allowed order type, a
            // non-expiry action and no strategy; e.g. a LIMIT order with no attachments and an
            // empty strategy passes, while the same order with a stop attached fails.
            return (hasAttachedOrders || orderType == null || !isAllowedPresetValue(orderType) || TradeAction.fromCode(action).isExpiryType() || !StringUtils.isEmpty(strategy)) ? false : true;
        }

        public PresetOrderData(OrderRulesResponse orderRulesResponse, Double predefinedSize, char side, boolean isClose, Account account, String orderOrigin, String taxOptId, boolean allowCash) {
            this.response = orderRulesResponse.getRules(true);
            this.closing = isClose;
            this.accountData = account;
            OrderPresets ruleData = orderRulesResponse.getRuleData();
            boolean autoRoll = false;
            boolean hasPredefinedSize = predefinedSize != null;
            // True unless the origin is in knownTaxOptTypes or a tax-opt id is present; only when
            // it is false may a predefined size replace the preset size of an opening order.
            boolean usesPresetSize = !knownTaxOptTypes.contains(orderOrigin) && !StringUtils.isNotEmpty(taxOptId);
            // With presets disabled in the auth store, or no rule data, the preset, size and
            // default size come from the response itself and every flag stays off.
            if (!Control.getInstance().getAuthStore().isOrderPresetsEnabled() || ruleData == null) {
                this.preset = OrderPreset.fromResponse(orderRulesResponse, side);
                // A caller's predefined size wins over the response's order size.
                this.presetSize = hasPredefinedSize ? predefinedSize : orderRulesResponse.getOrderSize();
                this.defaultSize = orderRulesResponse.getMaxOrderSize();
                this.label = TimeInForce.DAY.getCode();
                this.flagged = false;
                this.autoRollFlag = Boolean.FALSE;
                this.hasSpecialInstructions = false;
                this.origin = null;
            } else {
                Double size = ruleData.getSize();
                Double cashSize = ruleData.getCashSize();
                // A cash size is used only when no unit size is given; e.g. size null and cash
                // 1000 give size 1000 with useCashSize true.
                boolean useCashSize = size == null && cashSize != null;
                if (useCashSize) {
                    size = cashSize;
                }
                // Cash sizing sets autoRollFlag unless a tax-opt id is present and cash is not
                // allowed; isConfirmed reports this flag.
                if (useCashSize && (allowCash || !StringUtils.isNotEmpty(taxOptId))) {
                    autoRoll = true;
                }
                this.autoRollFlag = Boolean.valueOf(autoRoll);
                boolean allowClosePosition = ruleData.isCloseOnly();
                if (isClose) {
                    // True when the rules supply no size at all, neither units nor cash.
                    boolean hasPresetSize = size == null;
                    boolean predefinedSizeAllowedForClose = closeSizeAllowedOrigins.contains(orderOrigin) || StringUtils.isNotEmpty(taxOptId);
                    // The caller's size is kept if one was given and the rules do not allow
                    // close-position, give no size, or the origin or tax-opt id allows it; e.g.
                    // close-only rules with size 50, another origin, no tax-opt id and a
                    // predefined 20 give 50.
                    if ((!allowClosePosition || hasPresetSize || predefinedSizeAllowedForClose) && hasPredefinedSize) {
                        this.presetSize = predefinedSize;
                        logger.log("OrderRulesData: Predefined size is set for close order; supportsClosePosition is " + allowClosePosition + "; hasPresetSize is " + hasPresetSize + "; predefinedSizeAllowedForClose is " + predefinedSizeAllowedForClose);
                    } else {
                        this.presetSize = size;
                        logger.log("OrderRulesData: Preset size is set for close order; supportsClosePosition is " + allowClosePosition + "; hasPresetSize is " + hasPresetSize + "; predefinedSizeAllowedForClose is " + predefinedSizeAllowedForClose);
                    }
                } else if (usesPresetSize) {
                    this.presetSize = size;
                    logger.log("OrderRulesData: Preset size is set for order");
                } else {
                    // Tax-opt origins or ids keep the caller's size when there is one, and fall
                    // back to the rule size otherwise.
                    this.presetSize = hasPredefinedSize ? predefinedSize : size;
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("OrderRulesData: Order origin allows predefined size and/or order has Tax Opt Id.");
                    sb2.append(hasPredefinedSize ? "Predefined size is set for close order" : "Preset size is set for order");
                    logger.log(sb2.toString());
                }
                // Close orders take dsz only when the rules allow close-position, else the
                // response's max order size; opening orders always take dsz.
                this.defaultSize = isClose ? allowClosePosition ? ruleData.getDsz() : orderRulesResponse.getMaxOrderSize() : ruleData.getDsz();
                // getTimeInForce is called without a null check, so rule data must carry a time in
                // force.
                this.label = ruleData.getTimeInForce().getCode();
                // A null pmAlgo counts as false; getOrderStatus, getSizeLimit and getBrokerName
                // all report this flag.
                this.flagged = CommonUtils2.valueOrDefaultBoolean(ruleData.getPmAlgo(), false);
                OrderPreset preset2 = ruleData.getPreset();
                // The profit-taker and stop-loss presets become closePreset and stopPreset;
                // without a preset an empty OrderPreset stands in and hasPreset stays false.
                if (preset2 != null) {
                    this.preset = preset2;
                    this.closePreset = preset2.getProfitTakerPreset();
                    this.stopPreset = this.preset.getStopLossPreset();
                    this.hasPreset = true;
                } else {
                    this.preset = new OrderPreset();
                }
                // Any error text in the rules marks special instructions, which makes isFormValid
                // false.
                this.hasSpecialInstructions = StringUtils.isNotEmpty(ruleData.getError());
                this.origin = ruleData.getStrategy();
            }
        }

        @Override
        public boolean canSubmit() {
            // Submittable only when the rules list at least one order type.
            return !this.response.isEmpty();
        }

        @Override
        public Object getAccountNumber() {
            // Reports hasPreset as the text "true" or "false".
            return Boolean.toString(this.hasPreset);
        }

        @Override
        public Object getAdjustmentFactor() {
            return null;
        }

        @Override
        public Object getAllocationMethod() {
            AllocationTarget allocationTarget;
            // A method set through setAllocationMethod wins; close orders then get PctChange, and
            // other orders take the account's allocation target method, null without an account or
            // target.
            AllocationMethods allocationMethods = this.allocationMethod;
            if (allocationMethods != null) {
                return allocationMethods;
            }
            if (this.closing) {
                return AllocationMethods.PctChange;
            }
            Account account = this.accountData;
            if (account != null) {
                allocationTarget = account.getAllocationTarget();
            } else {
                allocationTarget = null;
            }
            return allocationTarget != null ? allocationTarget.getAllocationMethod() : null;
        }

        @Override
        public Object getAllocationName() {
            return this.accountData;
        }

        @Override
        public Object getAllocationTarget() {
            return this.preset.getPriceCap();
        }

        @Override
        public Object getPercentage() {
            return this.presetSize;
        }

        @Override
        public String getCurrency() {
            return null;
        }

        @Override
        public Object getExpiration() {
            return this.preset.getRoundingUnit();
        }

        @Override
        public String getFirmCode() {
            return null;
        }

        @Override
        public String getNotes() {
            return null;
        }

        @Override
        public Object getQuantity() {
            return null;
        }

        @Override
        public Object getLimitPrice() {
            return null;
        }

        @Override
        public Object getTrailingValue() {
            OrderPreset orderPreset;
            // Close orders and orders without a stop preset pass a null token to fromToken.
            if (this.closing || (orderPreset = this.stopPreset) == null) {
                orderPreset = null;
            }
            return AttachOrderDisplayStatus.fromToken(orderPreset != null ? orderPreset.getOrderType() : null);
        }

        @Override
        public Object getSecondaryPrice() {
            return null;
        }

        @Override
        public Object getOrderStatus() {
            return Boolean.valueOf(this.flagged);
        }

        @Override
        public Double getCommission() {
            return null;
        }

        @Override
        public boolean isMarked() {
            return false;
        }

        @Override
        public Object getTimeInForce() {
            return this.preset.isOrth();
        }

        @Override
        public Double adjustAmount(Double amount) {
            return amount;
        }

        @Override
        public String getSymbolCode() {
            return null;
        }

        @Override
        public String getOrderNote() {
            return null;
        }

        @Override
        public Boolean isEnabledFlag() {
            return null;
        }

        @Override
        public Object getPriceIncrement() {
            return this.preset.getPriceIncrement();
        }

        @Override
        public Object getRouteId() {
            return this.label;
        }

        @Override
        public Object getStopType() {
            OrderPreset orderPreset = this.stopPreset;
            // Without a stop preset the STOP type's token is used, so the STOP code is still
            // reported.
            OrderTypeToken orderTypeToken = orderPreset != null ? orderPreset.getOrderType() : AttachStopType.STOP.orderTypeToken();
            if (orderTypeToken != null) {
                return orderTypeToken.getCode();
            }
            return null;
        }

        @Override
        public Object getFillQuantity() {
            return null;
        }

        @Override
        public Object getPortfolioRules() {
            return this.preset.getOrderType();
        }

        @Override
        public Object getDisplayValue() {
            return this.preset.getStopPrice();
        }

        @Override
        public Object getMarkerChar() {
            return null;
        }

        @Override
        public String getExchangeCode() {
            return this.origin;
        }

        @Override
        public boolean hasData() {
            return true;
        }

        @Override
        public Object getDisplayPrice() {
            return new Character('c');
        }

        @Override
        public Object getPreviewText() {
            return "";
        }

        @Override
        public Object getMinQuantity() {
            return null;
        }

        @Override
        public Object getMaxPrice() {
            return this.defaultSize;
        }

        @Override
        public Object getTargetValue() {
            return this.preset.getLimitPrice();
        }

        @Override
        public boolean isPrimary() {
            return false;
        }

        @Override
        public Object getPercentChange() {
            return null;
        }

        @Override
        public Object getPreviewSymbol() {
            return "";
        }

        @Override
        public Object getInitialQuantity() {
            return this.preset.getSizeIncrement();
        }

        @Override
        public String getTimeZone() {
            return null;
        }

        @Override
        public Long getRecordId() {
            return null;
        }

        @Override
        public Object getLegCount() {
            OrderPreset orderPreset = this.closePreset;
            // True only when a profit-taker preset exists and its isOrth is true.
            return Boolean.valueOf(orderPreset != null && orderPreset.isOrth());
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public Object getAdjustedTotal() {
            return this.preset.getUnit();
        }

        @Override
        public Boolean isAutoRoll() {
            return null;
        }

        @Override
        public Object getExtraInfo() {
            OrderPreset orderPreset;
            // As in getTrailingValue, but for the profit-taker preset: close orders and orders
            // without one pass a null token.
            if (this.closing || (orderPreset = this.closePreset) == null) {
                orderPreset = null;
            }
            return AttachOrderDisplayStatus.fromToken(orderPreset != null ? orderPreset.getOrderType() : null);
        }

        @Override
        public Boolean isConfirmed() {
            return this.autoRollFlag;
        }

        @Override
        public Object getExpiryOption() {
            OrderPreset orderPreset = this.stopPreset;
            if (orderPreset != null) {
                return orderPreset.getLimitPrice();
            }
            return null;
        }

        @Override
        public Object getSecondaryRoute() {
            OrderPreset orderPreset = this.stopPreset;
            return Boolean.valueOf(orderPreset != null && orderPreset.isOrth());
        }

        @Override
        public Object getStrategyName() {
            return null;
        }

        @Override
        public Object getAccountType() {
            return null;
        }

        @Override
        public Double getFeeAmount() {
            return null;
        }

        @Override
        public String getUnderlying() {
            return null;
        }

        @Override
        public Object getCollateral() {
            OrderPreset orderPreset = this.closePreset;
            if (orderPreset != null) {
                return orderPreset.getLimitPrice();
            }
            return null;
        }

        @Override
        public boolean isNotCancellable() {
            return false;
        }

        @Override
        public Object getSizeLimit() {
            return Boolean.valueOf(this.flagged);
        }

        @Override
        public Integer getCount() {
            return null;
        }

        @Override
        public boolean needsReview() {
            // For a preset order review is needed exactly when it can be submitted.
            return canSubmit();
        }

        @Override
        public Object getLinkedOrderId() {
            return this.label;
        }

        @Override
        public Object getSourceName() {
            return this.preset.getPriceIncrement();
        }

        @Override
        public String getBaseCurrency() {
            return null;
        }

        @Override
        public Object getMarketPrice() {
            return null;
        }

        @Override
        public boolean isFormValid() {
            boolean hasAttachedOrders;
            boolean valid = true;
            // Either attached preset counts as attached orders, and that alone makes
            // isPresetApplicable, and so the form, fail.
            if (this.closePreset != null || this.stopPreset != null) {
                hasAttachedOrders = true;
            } else {
                hasAttachedOrders = false;
            }
            // Checked with the UNKNOWN action and the rules' strategy from getExchangeCode; any
            // strategy text makes the form invalid.
            if (this.hasSpecialInstructions || !isPresetApplicable(hasAttachedOrders, getPortfolioRules(), TradeAction.UNKNOWN.getCode(), getExchangeCode())) {
                valid = false;
            }
            return valid;
        }

        @Override
        public Object getSelectedIds() {
            return null;
        }

        @Override
        public Object getBrokerName() {
            return Boolean.valueOf(this.flagged);
        }

        @Override
        public Object getLimitAmount() {
            return null;
        }

        @Override
        public Object getRouteOptions() {
            OrderPreset orderPreset = this.stopPreset;
            if (orderPreset != null) {
                return orderPreset.getStopPrice();
            }
            return null;
        }

        @Override
        public Object getDisplayName() {
            return this.label;
        }

        /**
         * A non-null method set here overrides both the close-order default and the account target
         * in getAllocationMethod.
         */
        public void setAllocationMethod(AllocationMethods allocationMethods) {
            this.allocationMethod = allocationMethods;
        }

        public void setPriceOverride(Double priceOverride) {
            this.priceOverride = priceOverride;
        }

        @Override
        public Object getAmount() {
            // A price override counts only when isNullOrZeroOrMax rejects it; otherwise close
            // orders get -100.0 and opening orders null, e.g. an override of 0.0 on a close order
            // gives -100.0.
            if (!CommonUtils2.isNullOrZeroOrMax(this.priceOverride)) {
                return this.priceOverride;
            }
            if (this.closing) {
                return Double.valueOf(-100.0d);
            }
            return null;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getFlagText() {
            return null;
        }

        @Override
        public String initialPrice() {
            return initialPrice;
        }

        @Override
        public void setInitialPrice(String price) {
            initialPrice = price;
        }
    }

    /**
     * Values for an existing order read from its OrderStatusRecord. rules is optional and may be
     * replaced through setRules; with rules, price text is parsed to numbers and order types are
     * looked up, and without rules the raw text or a bare spec is returned.
     */
    public static class RulesOrderData implements OrderData {
        /** The price the exit orders were first placed around. */
        public String initialPrice;
        /**
         * The working-indicator value that isMarked counts as marked; it is static and mutable, so
         * a change applies to every instance.
         */
        public static char yesMarker = 'Y';
        public final OrderStatusRecord data;
        public OrderRulesResponse rules;

        public RulesOrderData(OrderStatusRecord orderStatusRecord, OrderRulesResponse orderRulesResponse) {
            this.data = orderStatusRecord;
            this.rules = orderRulesResponse;
        }

        @Override
        public OrderStatusRecord statusRecord() {
            return data;
        }

        /**
         * Parses the text through the rules' price rules and boxes the result; without rules, or
         * when parsePrice gives null, the result is null.
         */
        public final Double getRuleValue(String price) {
            FractionalPrice fractionalPrice;
            Double value;
            OrderRulesResponse orderRulesResponse = this.rules;
            if (orderRulesResponse != null) {
                fractionalPrice = orderRulesResponse.getPriceRules().parsePrice(price);
            } else {
                fractionalPrice = null;
            }
            if (fractionalPrice != null) {
                value = fractionalPrice.boxValue();
            } else {
                value = null;
            }
            return value;
        }

        @Override
        public boolean canSubmit() {
            // Needs ready data, a record not marked not-editable (null counts as editable), no
            // editable-field list, and, for an event trading order, the feature enabled.
            return hasData() && !CommonUtils2.valueOrDefaultBoolean(this.data.getNotEditable(), false) && getSelectedIds() == null
                    && (!this.data.isEventTrading() || FeaturesHelper.getInstance().isEventTradingEnabled());
        }

        @Override
        public Object getAccountNumber() {
            return null;
        }

        public OrderStatusRecord getData() {
            return this.data;
        }

        /**
         * Later price parsing and order-type lookups use the new rules, as each getter reads this
         * field on every call.
         */
        public void setRules(OrderRulesResponse orderRulesResponse) {
            this.rules = orderRulesResponse;
        }

        @Override
        public Object getAdjustmentFactor() {
            if (hasData()) {
                return this.data.getAdjustmentFactor();
            }
            return null;
        }

        @Override
        public AllocationMethods getAllocationMethod() {
            Character character;
            if (hasData()) {
                // The record's one-character allocation method is looked up through
                // AllocationMethods.findByKey, and is null when the record has none.
                character = this.data.getAllocationMethod();
            } else {
                character = null;
            }
            if (character != null) {
                return AllocationMethods.findByKey(character.charValue());
            }
            return null;
        }

        @Override
        public Object getAllocationName() {
            String str;
            if (hasData()) {
                str = this.data.getAllocationName();
            } else {
                str = null;
            }
            // No allocation name falls back to the account selected in Control; otherwise the name
            // is looked up in AllocationDataHolder.
            if (StringUtils.isEmpty(str)) {
                return Control.getInstance().getSelectedAccount();
            }
            return AllocationDataHolder.findByName(str);
        }

        @Override
        public Object getAllocationTarget() {
            return null;
        }

        @Override
        public Object getPercentage() {
            Number number;
            Double value;
            if (hasData()) {
                number = this.data.getSizeOrCash();
            } else {
                number = null;
            }
            if (number != null) {
                // The record's size-or-cash number as a Double, e.g. 15 becomes 15.0.
                value = Double.valueOf(number.doubleValue());
            } else {
                value = null;
            }
            return value;
        }

        @Override
        public String getCurrency() {
            if (hasData()) {
                return this.data.getOcaGroupId();
            }
            return null;
        }

        @Override
        public Object getExpiration() {
            String str;
            Object obj;
            if (hasData()) {
                str = this.data.getAuxPriceText();
                obj = str;
            } else {
                str = null;
                obj = null;
            }
            if (obj == null) {
                return null;
            }
            // With rules the aux price text is parsed to a Double, which is null if parsing yields
            // nothing; without rules the text is returned as it is.
            if (this.rules != null) {
                return getRuleValue(str);
            }
            return obj;
        }

        @Override
        public String getFirmCode() {
            if (hasData()) {
                return this.data.getOrderDescriptionWithContract();
            }
            return null;
        }

        @Override
        public String getNotes() {
            if (hasData()) {
                return this.data.getOrderSubtype();
            }
            return null;
        }

        @Override
        public Object getQuantity() {
            if (hasData()) {
                return this.data.getFgColor();
            }
            return null;
        }

        @Override
        public Object getLimitPrice() {
            if (hasData()) {
                return this.data.getParentOrderId();
            }
            return null;
        }

        @Override
        public Object getTrailingValue() {
            return null;
        }

        @Override
        public Object getSecondaryPrice() {
            if (hasData()) {
                return this.data.getAlgoParams();
            }
            return null;
        }

        @Override
        public Object getOrderStatus() {
            return null;
        }

        @Override
        public Double getCommission() {
            Number number;
            Double value;
            if (hasData()) {
                number = this.data.getTotalSize();
            } else {
                number = null;
            }
            if (number != null) {
                value = Double.valueOf(number.doubleValue());
            } else {
                value = null;
            }
            return value;
        }

        @Override
        public boolean isMarked() {
            Character character;
            if (hasData()) {
                character = this.data.getWorkingIndicator();
            } else {
                character = null;
            }
            // Marked only when the working indicator equals yesMarker; a missing indicator or
            // missing data gives false.
            if (character == null || character.charValue() != yesMarker) {
                return false;
            }
            return true;
        }

        @Override
        public Object getTimeInForce() {
            if (hasData()) {
                return this.data.getOutsideRth();
            }
            return null;
        }

        @Override
        public Double adjustAmount(Double amount) {
            // With a positive cumulative fill the amount is added to it: fill 30 and amount 20
            // give 50.0; a null amount, no fill or zero fill return the amount unchanged.
            if (amount != null && hasData() && this.data.getCumFill() != null) {
                double doubleValue = this.data.getCumFill().doubleValue();
                if (doubleValue > 0.0d) {
                    return Double.valueOf(doubleValue + amount.doubleValue());
                }
            }
            return amount;
        }

        @Override
        public String getSymbolCode() {
            if (hasData()) {
                return this.data.getPositionProtectConidex();
            }
            return null;
        }

        @Override
        public String getOrderNote() {
            if (hasData()) {
                return this.data.getOrderDescription();
            }
            return null;
        }

        @Override
        public Boolean isEnabledFlag() {
            OrderStatusRecord orderStatusRecord = this.data;
            // Reads the record even when its data is not ready, unlike most getters here.
            if (orderStatusRecord != null) {
                return Boolean.valueOf(orderStatusRecord.isAllowDuplicateOpposite());
            }
            return null;
        }

        @Override
        public Object getPriceIncrement() {
            if (hasData()) {
                return this.data.getLmtPriceOffset();
            }
            return null;
        }

        @Override
        public Object getRouteId() {
            return null;
        }

        @Override
        public Object getStopType() {
            return null;
        }

        @Override
        public Object getFillQuantity() {
            return null;
        }

        @Override
        public OrderTypeSpec getPortfolioRules() {
            String str;
            if (hasData()) {
                str = this.data.getOrderType();
            } else {
                str = null;
            }
            if (StringUtils.isEmpty(str)) {
                return null;
            }
            OrderRulesResponse orderRulesResponse = this.rules;
            OrderTypeSpec orderTypeSpec;
            // Without rules a bare OrderTypeSpec is made from the type name; with rules the list
            // from getRules(false) is searched, and a name not found still falls back to a bare
            // spec, so only an empty type gives null.
            if (orderRulesResponse == null) {
                orderTypeSpec = new OrderTypeSpec(str);
            } else {
                orderTypeSpec = orderRulesResponse.getRules(false).findByName(str);
            }
            return orderTypeSpec == null ? new OrderTypeSpec(str) : orderTypeSpec;
        }

        @Override
        public Object getDisplayValue() {
            String str;
            Object obj;
            if (hasData()) {
                str = this.data.getStop();
                obj = str;
            } else {
                str = null;
                obj = null;
            }
            if (obj == null) {
                return null;
            }
            // Same rule as getExpiration, applied to the stop text.
            if (this.rules != null) {
                return getRuleValue(str);
            }
            return obj;
        }

        @Override
        public String getExchangeCode() {
            if (hasData()) {
                return this.data.getAlgoStrategy();
            }
            return null;
        }

        @Override
        public boolean hasData() {
            OrderStatusRecord orderStatusRecord = this.data;
            // Needs a record that reports isDataReady; most getters here return null or false
            // until then.
            if (orderStatusRecord == null || !orderStatusRecord.isDataReady()) {
                return false;
            }
            return true;
        }

        @Override
        public Object getDisplayPrice() {
            if (hasData()) {
                return this.data.getOptionAccount();
            }
            return null;
        }

        @Override
        public Object getPreviewText() {
            if (hasData()) {
                return this.data.getOrdStatusDescription();
            }
            return null;
        }

        @Override
        public Object getMinQuantity() {
            if (hasData()) {
                return this.data.getCumFill();
            }
            return null;
        }

        @Override
        public Object getMaxPrice() {
            if (hasData()) {
                return this.data.getDisplay();
            }
            return null;
        }

        @Override
        public Object getTargetValue() {
            String str;
            Object obj;
            if (hasData()) {
                str = this.data.getLimitPriceText();
                obj = str;
            } else {
                str = null;
                obj = null;
            }
            if (obj == null) {
                return null;
            }
            // Same rule as getExpiration, applied to the limit price text.
            if (this.rules != null) {
                return getRuleValue(str);
            }
            return obj;
        }

        @Override
        public boolean isPrimary() {
            if (hasData() && this.data.isEventTrading()) {
                return true;
            }
            return false;
        }

        @Override
        public Object getPercentChange() {
            Double offset;
            Double percent;
            if (hasData()) {
                offset = this.data.getOffsetPercent();
            } else {
                offset = null;
            }
            if (offset != null) {
                // The record's offset fraction scaled to percent: 0.05 gives 5.0.
                percent = Double.valueOf(offset.doubleValue() * 100.0d);
            } else {
                percent = null;
            }
            return percent;
        }

        @Override
        public Object getPreviewSymbol() {
            if (hasData()) {
                return this.data.getOrdStatus();
            }
            return null;
        }

        @Override
        public Object getInitialQuantity() {
            if (hasData()) {
                return this.data.getTrailingAmount();
            }
            return null;
        }

        @Override
        public String getTimeZone() {
            if (hasData()) {
                return this.data.getEndTime();
            }
            return null;
        }

        @Override
        public Long getRecordId() {
            if (hasData()) {
                return this.data.getRecordId();
            }
            return null;
        }

        @Override
        public Object getLegCount() {
            return null;
        }

        @Override
        public boolean isActive() {
            Boolean bool;
            if (hasData()) {
                bool = this.data.isOrderActive();
            } else {
                bool = null;
            }
            // A missing active flag, including the case of no ready data, counts as active.
            return bool == null || bool.booleanValue();
        }

        @Override
        public Object getAdjustedTotal() {
            if (hasData()) {
                return this.data.getTrailingAmountUnit();
            }
            return null;
        }

        @Override
        public Boolean isAutoRoll() {
            OrderStatusRecord orderStatusRecord = this.data;
            // Like isEnabledFlag, this reads the record without the readiness check.
            if (orderStatusRecord != null) {
                return Boolean.valueOf(orderStatusRecord.isExitStrategyToolAvailable());
            }
            return null;
        }

        @Override
        public Object getExtraInfo() {
            return null;
        }

        @Override
        public Boolean isConfirmed() {
            if (hasData()) {
                return Boolean.valueOf(this.data.isDisplayed());
            }
            return null;
        }

        @Override
        public Object getExpiryOption() {
            return null;
        }

        @Override
        public Object getSecondaryRoute() {
            return null;
        }

        @Override
        public Object getStrategyName() {
            if (hasData()) {
                return this.data.getOrderJsonPayload();
            }
            return null;
        }

        @Override
        public Object getAccountType() {
            if (hasData()) {
                return this.data.getManualOrderTime();
            }
            return null;
        }

        @Override
        public Double getFeeAmount() {
            Number number;
            Double value;
            if (hasData()) {
                number = this.data.getTotalCashSize();
            } else {
                number = null;
            }
            if (number != null) {
                value = Double.valueOf(number.doubleValue());
            } else {
                value = null;
            }
            return value;
        }

        @Override
        public String getUnderlying() {
            if (hasData()) {
                return this.data.getAlgoStrategyParams();
            }
            return null;
        }

        @Override
        public Object getCollateral() {
            return null;
        }

        @Override
        public boolean isNotCancellable() {
            if (hasData() && CommonUtils2.valueOrDefaultBoolean(this.data.isCannotCancel(), false)) {
                return true;
            }
            return false;
        }

        @Override
        public Object getSizeLimit() {
            return null;
        }

        @Override
        public Integer getCount() {
            // Event trading orders and orders without ready data report no count.
            if (!hasData() || isPrimary()) {
                return null;
            }
            return this.data.getKeyId();
        }

        @Override
        public boolean needsReview() {
            // True when submittable or when the order has editable fields; canSubmit requires no
            // editable fields, so the two cases never hold together.
            if (canSubmit() || !StringUtils.isNullOrEmpty(getSelectedIds())) {
                return true;
            }
            return false;
        }

        @Override
        public Object getLinkedOrderId() {
            return null;
        }

        @Override
        public Object getSourceName() {
            if (hasData()) {
                return this.data.getOffsetAmount();
            }
            return null;
        }

        @Override
        public String getBaseCurrency() {
            if (hasData()) {
                return this.data.getConidex();
            }
            return null;
        }

        @Override
        public Object getMarketPrice() {
            if (hasData()) {
                return this.data.getSizeAndFills();
            }
            return null;
        }

        @Override
        public boolean isFormValid() {
            char action;
            // The record's marker character serves as the trade action, UNKNOWN when absent; no
            // attached orders are assumed in this check.
            Character markerChar = getMarkerChar();
            if (markerChar != null) {
                action = markerChar.charValue();
            } else {
                action = TradeAction.UNKNOWN.getCode();
            }
            return PresetOrderData.isPresetApplicable(false, getPortfolioRules(), action, getExchangeCode());
        }

        @Override
        public Object getSelectedIds() {
            String str;
            if (hasData()) {
                str = this.data.getEditableFields();
            } else {
                str = null;
            }
            // An empty field, or one that is just the separator, gives null instead of a list.
            if (!StringUtils.isNotEmpty(str) || StringUtils.stringsEqual(str, "\u001e")) {
                return null;
            }
            String[] split = str.split("\u001e");
            if (split.length <= 0) {
                return null;
            }
            List arrayList = new ArrayList<>();
            for (String part : split) {
                // Each part must be integer text, or parseInt throws NumberFormatException; e.g.
                // "3", the separator and "7" give [3, 7], and trailing separators are dropped by
                // split.
                arrayList.add(Integer.valueOf(Integer.parseInt(part)));
            }
            return arrayList;
        }

        @Override
        public Object getBrokerName() {
            if (hasData()) {
                return this.data.getBrokerName();
            }
            return null;
        }

        @Override
        public Object getLimitAmount() {
            if (hasData()) {
                return this.data.getBgColor();
            }
            return null;
        }

        @Override
        public Object getRouteOptions() {
            return null;
        }

        @Override
        public Object getDisplayName() {
            if (hasData()) {
                return this.data.getDisplayName();
            }
            return null;
        }

        @Override
        public Double getAmount() {
            if (hasData()) {
                return this.data.getAllocationPercentage();
            }
            return null;
        }

        /** The filled quantity of the order, or null without order data. */
        public Object getFieldValue() {
            return hasData() ? this.data.getCumFill() : null;
        }

        /** The order is sized in cash. */
        public boolean isInCash() {
            return hasData() && this.data.isCashQuantity();
        }

        public String getCustomField() {
            if (hasData()) {
                return this.data.getDescription1();
            }
            return null;
        }

        @Override
        public String getTitle() {
            if (hasData()) {
                return this.data.getTaxOptimizerId();
            }
            return null;
        }

        @Override
        public Character getMarkerChar() {
            if (hasData()) {
                return this.data.getMarkerChar();
            }
            return null;
        }

        @Override
        public String getFlagText() {
            return null;
        }

        @Override
        public String initialPrice() {
            return initialPrice;
        }

        @Override
        public void setInitialPrice(String price) {
            initialPrice = price;
        }
    }
}
