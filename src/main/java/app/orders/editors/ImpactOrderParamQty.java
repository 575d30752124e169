/*
 * Abstract quantity field for the order ticket; its value is a Double held in an
 * OrderParamValueHolder. Setting order rules fixes the display unit, the step size in increment
 * and the keyboard type. The host's amount-mode flag switches between share and cash quantities,
 * which changes steps, labels, hints and the enabled state. Stepping goes through refreshTicks,
 * which loads the current value, increment, minimum, decimals and rule id into the one
 * QtyIncrementTable before any step is read. Values reach the screen through setQtyValue, which
 * stores the holder and then writes text formatted for the current focus state. Most methods
 * dereference getOrderRules without a null check, so rules must be set first.
 */
package app.orders.editors;

import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.ui.component.WheelAdapterLogicHolder;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Range;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.orders.OrderStatus;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.ui.component.StepCalculator;
import atws.shared.util.BaseUIUtil;

import account.Account;

import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderEntryHost;
import app.orders.ui.OrderFieldHolder;
import app.contracts.SecurityType;
import app.xml.tags.AlertFieldIds;

import control.Record;
import control.TradeAction;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UnknownFormatConversionException;

import orders.LabeledInt;
import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;

import resources.StringResources;
import app.logging.StringUtils;
import utils.CommonUtils2;
import utils.NumberTextUtils;
import utils.NumberUtils;

public abstract class ImpactOrderParamQty extends OrderEntryFieldBinder {
    /**
     * Fallback for a missing value in applyIncrement and for unparsable text in parseValue.
     */
    public static final Double ZERO = 0d;

    /**
     * Starts at 0.01 until updateIncrement replaces it with a whole-number step taken from the
     * rules or a default.
     */
    public Double increment = 0.01d;

    public String currencySymbol;
    public String unitsLabel;
    public String displayUnit;
    /**
     * When true, formatQty passes null instead of the contract alias or unit name, so no unit
     * appears in the text.
     */
    public boolean overrideDisplay = false;

    public final DecimalFormat quantityFormat = NumberUtils.createQuantityFormat();

    public final PriceIncrementRule incrementHelper;
    public boolean focusedMode;

    public ImpactOrderParamQty(OrderEntryHost orderEntryHost, OrderEditorParams params) {
        super(orderEntryHost, params);
        // The rounding and digit settings apply only when formatting. In this class the format is
        // only used to parse typed text.
        quantityFormat.setRoundingMode(RoundingMode.FLOOR);
        quantityFormat.setMinimumIntegerDigits(1);
        quantityFormat.setMinimumFractionDigits(2);
        quantityFormat.setGroupingUsed(false);

        // The table starts with a zero default and a 0.01 minimum. refreshTicks overwrites start
        // value, increment, minimum, range mode, decimals and rule id before each use.
        incrementHelper = new QtyIncrementTable(ZERO, 0.01d, orderEntryHost);
    }

    /**
     * The quantity field's own row view.
     */
    public View getQuantityView() {
        return view;
    }


    /**
     * True in amount mode, or when the required multiple is missing or below the current increment.
     */
    private boolean isBelowMinimum() {
        // Amount mode always uses range steps. In share mode range steps are used when the
        // required multiple is null or zero, or smaller than the increment. For example, a
        // multiple of 1 with increment 100 gives true, and a multiple of 100 with increment 100
        // gives false. The result feeds setUseRangeSteps.
        if (getHost().isAmountMode()) {
            return true;
        }
        final Integer requiredMultiple = getOrderRules().getRequiredMultiple();
        final Double limit = increment != null ? increment : 0d;
        return CommonUtils2.isNullOrZero(requiredMultiple) || requiredMultiple < limit;
    }

    private boolean isFractionalAllowed() {
        final OrderEntryHost host = getHost();
        return OrderUtils.canPlaceOrder(getOrderRules(),
                host.getAccountModel(),
                host.getOrderTypeItem(),
                host.getSecurityType()
        );
    }

    @Override
    public OrderFieldViews createBinding(OrderEditorParams params) {
        return new QuantityItem(Oe2EditorType.QUANTITY, this, params);
    }

    @Override
    public void applyIncrement(boolean increase) {
        // Expects the raw value to be a non-null holder; only the wrapped Double may be null.
        final OrderParamValueHolder qty = (OrderParamValueHolder) getRawValue();

        Double value = (Double) qty.getValue();
        if (value == null) {
            value = ZERO;
        }
        Double count = increment;

        // Refreshing first means usesSteps and getRoundedStep see the current value, mode and
        // rules rather than stale settings.
        refreshTicks();

        if (incrementHelper.usesSteps()) {
            incrementHelper.setStartValue(value).setIncrement(count);
            incrementHelper.rebuildLevels();
            // With range steps the step becomes the table's step around the current value in the
            // chosen direction, replacing the flat increment.
            count = incrementHelper.getRoundedStep(value, increase);
        }

        // The value is first snapped to a multiple of the step in the direction of travel, and
        // then one step is added or subtracted through the clamped helpers.
        double roundedValue = OrderUtils.roundToLotSize(value, count, increase);

        final double qtyValue;
        if (increase) {
            qtyValue = StepCalculator.addClamped(roundedValue, count, false, false);
        } else {
            qtyValue = StepCalculator.subtractClamped(roundedValue, count, false, true);
        }

        setQtyValue(new OrderParamValueHolder(qtyValue));

        // The change is announced with the field's label for the current mode and the new number.
        final View view = getBinding().getValueView();
        view.announceForAccessibility(
                StringResources.getFormattedString(
                        R.string.ACCESSIBILITY_VALUE_UPDATED,
                        describeQty(getHost().isAmountMode()),
                        qtyValue
                )
        );
    }

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.QUANTITY_TYPE;
    }

    @Override
    public int getMaxLines() {
        return AlertFieldIds.QUANTITY_FIELD.getId();
    }

    @Override
    public String formatValue(Object value) {
        return formatHolder((OrderParamValueHolder) value);
    }

    @Override
    public int getFocusRequesterId() {
        return R.id.hidden_focus_requester_qty;
    }

    @Override
    public void applyOrder(OrderData order) {
        Object value = extractQuantity(order);
        // A Double is taken as is; any other value is converted to text and parsed, so unparsable
        // text becomes 0.
        setValue(value instanceof Double ? new OrderParamValueHolder((Double) value) : parseValue(StringUtils.toStringValue(value)));

        // The field becomes non-editable only when all three hold: the order is pending, it has a
        // limit price, and its preview symbol is a pre-submitted status.
        setEditable(!isPending()
                || order.getLimitPrice() == null
                || !OrderStatus.isPreSubmitted(
                        order.getPreviewSymbol() != null ? order.getPreviewSymbol().toString() : null
                ));

        // Amount mode comes from isConfirmed, but a crypto display rule overrides it when present.
        // If both give null the mode is left unchanged. After a mode change the current value is
        // pushed through updateFromEditor so it follows the new mode.
        Boolean modeOverride = order.isConfirmed();
        final OrderEntryHost host = getHost();
        final CryptoDisplayRule cryptoDisplayRule = host.getCryptoDisplayRule();
        if (cryptoDisplayRule != null) {
            modeOverride = cryptoDisplayRule.isAmountMode();
        }
        if (modeOverride != null) {
            host.setAmountMode(modeOverride);
            if (getRawValue() != null) {
                updateFromEditor((OrderParamValueHolder) getRawValue());
            }
        }
    }

    public void roundToIncrement(boolean increase) {
        // Hint, increment and accessibility are updated even when the value check below skips the
        // rounding.
        updateHint(increase);
        updateIncrement();
        getBinding().updateAccessibility(increase);

        OrderParamValueHolder holder = (OrderParamValueHolder) getRawValue();
        if (!StringUtils.isNullOrEmpty(holder) && holder.getValue() != null
                && ((Double) holder.getValue()).doubleValue() != Double.MAX_VALUE) {
            Double value = (Double) holder.getValue();

            final Double sizeMultiplier = getHost().getSizeMultiplier();
            // A null, zero or maximum size multiplier counts as 1, so the division and
            // multiplication below leave the value unchanged.
            Double multiplier = CommonUtils2.isNullOrZeroOrMax(sizeMultiplier) ? 1d : sizeMultiplier;

            final Double result;
            // Decreasing divides by the multiplier, floors the result when fractional orders are
            // not allowed, and rounds to the increment. Increasing multiplies and rounds to the
            // rules' size-decimals count, or not at all when that is null.
            if (!increase) {
                boolean isFractionalAllowed = isFractionalAllowed();
                value = value / multiplier;
                if (!isFractionalAllowed) {
                    value = Math.floor(value);
                }
                result = increment;
            } else {
                final OrderRulesResponse orderRules = getOrderRules();
                value = value * multiplier;
                final Integer sizeDecimals = orderRules != null ? orderRules.getSizeDecimals() : null;
                result = sizeDecimals != null ? Double.valueOf(sizeDecimals) : null;
            }

            // Only values above the rounding unit are rounded to its nearest multiple, with the
            // unit itself as the floor. For example, 250 with unit 100 gives Math.round(2.5) * 100
            // = 300.
            final double roundedValue = result != null && value > result.doubleValue()
                    ? Math.max(Math.round(value / result) * result, result)
                    : value;

            // Math.round always stores a whole number here, even when fractional quantities are
            // allowed.
            setValue(new OrderParamValueHolder((double) Math.round(roundedValue)));
            updateInputType();
        }
    }

    public PriceIncrementRule getIncrementHelper() {
        refreshTicks();
        // The table is refreshed and then copied, so callers can't change the shared table the
        // steppers use.
        return incrementHelper.copy();
    }

    /**
     * Step rule for the quantity wheel. It reads the host's amount mode and security type each
     * time steps are built.
     */
    public static class QtyIncrementTable extends PriceIncrementRule {

        public final OrderEntryHost context;

        public QtyIncrementTable(Double def, double min, OrderEntryHost field) {
            super(def, min);
            context = field;
        }

        /**
         * The copy shares the same host reference as the original.
         */
        public QtyIncrementTable(QtyIncrementTable other) {
            super(other);
            this.context = other.context;
        }

        @Override
        public PriceIncrementRule copy() {
            return new QtyIncrementTable(this);
        }

        // Fixed step table for amount mode on non-crypto instruments
        @Override
        public List<Pair<Range<Double>, Double>> buildSteps(double minValue) {
            // Share mode and crypto instruments use the base rule's steps; only amount mode on
            // other instruments uses the fixed five-entry list below.
            if (!context.isAmountMode() || SecurityType.isCrypto(context.getSecurityType())) {
                return super.buildSteps(minValue);
            }
            final List<Pair<Range<Double>, Double>> list = new ArrayList<>();
            list.add(new Pair<>(new Range<>(1d, 2d), 9d));
            list.add(new Pair<>(new Range<>(10d, 11d), 10d));
            list.add(new Pair<>(new Range<>(20d, 21d), 30d));
            list.add(new Pair<>(new Range<>(50d, 51d), 50d));
            list.add(new Pair<>(new Range<>(100d, 901d), 100d));
            return list;
        }
    }

    public boolean isQuantityAllowed() {
        final OrderEntryHost host = getHost();
        // Crypto instruments are never allowed. Other instruments are allowed in amount mode, or
        // when cash quantity mode passes isWithinLimits.
        return !SecurityType.isCrypto(host.getSecurityType()) && (host.isAmountMode() || isWithinLimits());
    }

    public int getDecimalPlaces() {
        // Without decimal support there are 0 places. Otherwise the places come from the rules'
        // price decimals, with 0 when that is null.
        if (!getHost().supportsDecimals()) {
            return 0;
        }

        final Integer sourceValue = getOrderRules().getPriceDecimals();
        return CommonUtils2.valueOrDefaultInt(sourceValue, 0);
    }

    public final CharSequence buildQtyText() {
        final String unitName = getOrderRules().getUnitName();
        // With a unit name the QTY_CURRENCY template is filled in. When a text view exists and the
        // mode can be changed, the unit name inside it is coloured with that view's default text
        // colour.
        if (StringUtils.isNotEmpty(unitName)) {
            final String template = StringResources.getFormattedString(R.string.QTY_CURRENCY, unitName);
            CharSequence text = template;
            final TextView textView = getTextView();
            if (textView != null && ((QuantityItem) getBinding()).isModeChangeAvailable()) {
                final int index = template.indexOf(unitName);
                final Spannable spannable = new SpannableString(text);
                spannable.setSpan(
                        new ForegroundColorSpan(
                                BaseUIUtil.getDefaultTextColorFromView(textView)
                        ),
                        index, index + unitName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text = spannable;
            }
            return text;
        } else {
            return StringResources.getStringById(R.string.QTY_);
        }
    }

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.QUANTITY;
    }

    public String formatQty(Double value, boolean isFocused) {
        // focusedMode forces focused formatting even when the caller passes false.
        isFocused = isFocused || focusedMode;
        try {
            if (value == null) return "";
            final OrderEntryHost host = getHost();
            final SecurityType securityType = host.getSecurityType();
            // Crypto instruments are always formatted with their unit, whatever isValidQty says.
            if (SecurityType.isCrypto(securityType)) {
                return OrderRulesResponse.formatWithUnit(value,
                        isFocused,
                        securityType,
                        host.getSide(),
                        OrderRulesResponse.QuantityDisplayMode.QUANTITY,
                        overrideDisplay ? null : host.getContract().getAlias(),
                        ""
                );
            }

            final OrderRulesResponse orderRules = getOrderRules();
            // Other instruments use the template format only while the current raw value is valid;
            // otherwise the number is shown plain.
            if (isValidQty()) {
                return OrderRulesResponse.formatWithTemplate(value,
                        isFocused,
                        displayUnit,
                        securityType,
                        overrideDisplay ? null : orderRules.getUnitName(),
                        host.isAmountMode(),
                        host.getSide(),
                        true,
                        orderRules.getPriceFormatter(),
                        orderRules.hasMultiple()
                );
            } else {
                return OrderRulesResponse.formatPlain(value);
            }
        } catch (UnknownFormatConversionException e) {
            // value is non-null here, because null returned early.
            return value.toString();
        }
    }

    public final CharSequence describeQty(boolean isMultiplicationMode) {
        final SecurityType type = getHost().getSecurityType();
        // Crypto, option and bag instruments always use the plain QUANTITY label. Others use the
        // unit label in multiplication mode and the default label otherwise.
        if (SecurityType.isCrypto(type)
                || SecurityType.isOption(type)
                || SecurityType.isBag(type)) {
            return StringResources.getStringById(R.string.QUANTITY);
        } else {
            return isMultiplicationMode ? buildQtyText() : buildDefaultLabel();
        }
    }

    @Override
    public boolean isValidValue(Object value) {
        // A value is accepted when OrderUtils.isNotMaxValue holds for its Double, with null passed
        // for a null holder.
        return isQtyUnset((OrderParamValueHolder) value);
    }

    @Override
    public OrderParamValueHolder parseValue(String text) {
        Double value = ZERO;
        try {
            // Null text becomes empty, and the result is trimmed and normalised twice before
            // parsing. An empty string or text like "abc" fails to parse, leaving 0.
            final String normalized = BaseUIUtil.normalizeInput(StringUtils.notNull(text).trim());
            value = quantityFormat.parse(NumberTextUtils.normalizeNumber(normalized)).doubleValue();
        } catch (NumberFormatException | ParseException e) {
            // unparsable input falls back to zero
        }
        return new OrderParamValueHolder(value);
    }

    public Object extractQuantity(OrderData order) {
        // Overridable; by default it reads the order's quantity field.
        return order.getQuantity();
    }

    public final CharSequence buildDefaultLabel() {
        CharSequence text = StringResources.getStringById(R.string.QUANTITY);

        final TextView textView = getTextView();

        // The colour span is added only when a text view exists and the quantity binding offers a
        // mode change; otherwise plain text is returned.
        if (textView != null && ((QuantityItem) getBinding()).isModeChangeAvailable()) {
            final Spannable spannable = new SpannableString(text);
            spannable.setSpan(
                    new ForegroundColorSpan(
                            BaseUIUtil.getDefaultTextColorFromView(textView)
                    ),
                    0, spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = spannable;
        }

        return text;
    }

    public String formatHolder(OrderParamValueHolder holder) {
        // A null holder or a null value is formatted as 0.
        final Double fixed = holder != null ? CommonUtils2.valueOrDefaultDouble((Double) holder.getValue(), 0d) : 0d;
        final OrderEntryHost host = getHost();
        final OrderRulesResponse orderRules = getOrderRules();
        return OrderRulesResponse.formatValue(fixed,
                host.getSecurityType(),
                host.getSide(),
                orderRules.getPriceFormatter()
        );
    }

    public boolean isWithinLimits() {
        final OrderEntryHost host = getHost();
        final Record record = host.getRecord();
        // The type comes from the record's security type and is null without a record.
        final SecurityType type = record != null ? SecurityType.fromCode(record.getSecType()) : null;
        // Asks OrderUtils whether cash quantity mode is allowed for the current order type, rules,
        // account and record type, with both trailing flags false.
        return OrderUtils.isCashQuantityModeAllowed(host.getOrderTypeItem(),
                getOrderRules(),
                host.getAccountModel(),
                type,
                false,
                false
        );
    }

    public final boolean isValidQty() {
        final OrderParamValueHolder holder = (OrderParamValueHolder) getRawValue();
        // An unset holder is never valid.
        if (holder == null)
            return false;

        Double qty = (Double) holder.getValue();

        boolean isValid = super.isValidValue(holder);
        final OrderRulesResponse orderRules = getOrderRules();
        if (isValid && orderRules != null) {
            final OrderEntryHost parent = getHost();
            final OrderTypeSpec orderType = parent.getOrderTypeItem();
            final Account account = parent.getAccountModel();
            // Base validity is kept only if the rules report none of these: adjustable for this
            // order type, off scale, or limit rounding required for this account and security
            // type.
            isValid = !(orderRules.isAdjustable(orderType, qty)
                    || orderRules.isOffScale(qty)
                    || orderRules.isLimitRoundingRequired(account, qty, parent.getSecurityType())
            );
        }
        return isValid;
    }

    @Override
    public void setOrderRules(OrderRulesResponse orderRules) {
        super.setOrderRules(orderRules);
        // The display unit is the rules' price format key; increment and keyboard type are then
        // rebuilt from the new rules.
        displayUnit = orderRules.getPriceFormatKey();
        updateIncrement();
        updateInputType();
    }

    public boolean isQtyUnset(OrderParamValueHolder holder) {
        return OrderUtils.isNotMaxValue(holder != null ? (Double) holder.getValue() : null);
    }

    @Override
    public void applyEnabled() {
        super.applyEnabled();
        // The hint is rebuilt after enabling, using the current amount mode.
        updateHint(getHost().isAmountMode());
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getUnitsLabel() {
        return unitsLabel;
    }

    public void setUnitsLabel(String unitsLabel) {
        this.unitsLabel = unitsLabel;
    }

    public void setQtyValue(OrderParamValueHolder value) {
        // The holder is stored through the base applyValue. The text is then rewritten only when
        // the binding, its value view and the holder all exist, formatted by whether that view has
        // focus.
        super.applyValue(value);
        final OrderFieldHolder item = getBinding();
        final View view = item != null ? item.getValueView() : null;
        if (item != null && view != null && value != null) {
            item.setText(formatQty((Double) value.getValue(), view.hasFocus()));
        }
    }

    public void updateInputType() {
        final EditText textView = getEditText();
        if (textView == null) return;
        final OrderEntryHost host = getHost();
        // The security type comes from the contract's source account, or UNKNOWN without a
        // contract.
        final SecurityType type = host.getContract() != null
                ? SecurityType.fromCode(host.getContract().getSourceAccount())
                : SecurityType.UNKNOWN;
        final Double qty = getRawValue() != null
                ? (Double) ((OrderParamValueHolder) getRawValue()).getValue()
                : null;
        // The decimal keyboard is used for forecast or sell types, when usesDecimalKeyboard allows
        // it, or when the current value is already fractional; any other case gets digits only.
        if (OrderUtils.isForecastOrSellType(host.getSide(), type)
                || usesDecimalKeyboard()
                || PriceIncrementRule.isFractional(qty)) {
            textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            textView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    public void updateHint(boolean isMultiplicationMode) {
        final OrderFieldViews.FieldTextView callback = getBinding().getTextWrapper();
        if (callback == null) return;
        // Funds ignore the flag: buys show the unit label and sells the default label. Other
        // instruments go through describeQty.
        final CharSequence hint = SecurityType.isFund(getHost().getSecurityType())
                ? TradeAction.fromCode(getHost().getSide()).isBuy()
                    ? buildQtyText()
                    : buildDefaultLabel()
                : describeQty(isMultiplicationMode);
        callback.setDisplayText(hint);
    }

    @Override
    public void applyValue(Object value) {
        setQtyValue((OrderParamValueHolder) value);
    }

    public final void updateIncrement() {
        final OrderRulesResponse response = getOrderRules();
        boolean amountMode = getHost().isAmountMode();
        // Amount mode uses the rules' size decimals for crypto and 500 otherwise; share mode uses
        // the rules' size increment.
        final Integer amountIncrement = SecurityType.isCrypto(getHost().getSecurityType())
                ? response.getSizeDecimals()
                : Integer.valueOf(500);
        Integer size = !amountMode ? response.getSizeIncrement() : amountIncrement;
        // A null or zero step becomes 100. For example, share mode with no size increment gives
        // 100, and amount mode on a stock gives 500.
        if (CommonUtils2.isNullOrZero(size)) {
            size = 100;
        }
        CommonUtils2.logDebug(
                String.format("ImpactOrderParamQty.setupIncrement: %s-> increment=%s",
                        amountMode ? "Dollar QTY " : "Shares QTY",
                        size
                )
        );
        increment = size.doubleValue();
    }

    public final void refreshTicks() {
        final OrderEntryHost host = getHost();
        final double amountModeStep = 1000.0d;
        // The minimum is 1000 in amount mode for non-crypto instruments; otherwise it equals the
        // increment.
        double minIncrement = SecurityType.isCrypto(host.getSecurityType())
                ? increment
                : host.isAmountMode()
                    ? amountModeStep
                    : increment;
        OrderParamValueHolder holder = (OrderParamValueHolder) getRawValue();
        incrementHelper
                .setStartValue(holder != null ? CommonUtils2.valueOrDefaultDouble((Double) holder.getValue(), 0d) : Double.MAX_VALUE)
                .setIncrement(increment)
                .setMinPrice(minIncrement)
                .setUseRangeSteps(isBelowMinimum())
                .setDecimals(getDecimalPlaces())
                .setRuleId(getOrderRules().getRequiredMultiple());
    }

    @Override
    public void updateValidity() {
        super.updateValidity();
        updateEnabled();
    }

    public final void updateEnabled() {
        final OrderEntryHost host = getHost();
        boolean allowed = !host.isAmountMode() || isWithinLimits();
        // Enabled needs a valid quantity, and in amount mode also cash quantity mode being
        // allowed.
        setEnabled2(allowed && isValidQty());
    }

    public void setOverrideDisplay(boolean isMultiplicationMode) {
        this.overrideDisplay = isMultiplicationMode;
    }

    /** In the focused editor the quantity is always formatted as in a field being typed into. */
    public void setFocusedMode(boolean focusedMode) {
        this.focusedMode = focusedMode;
    }

    /** The amount mode changed: steps, enabled state and text follow it. */
    public void setCashMode(boolean cashMode) {
        // The increment is recomputed before the text is refreshed.
        updateIncrement();
        updateEnabled();
        updateText(getRawValue());
    }

    /** Cash quantity (amount) entry is allowed for the order. */
    public boolean isCashQuantitySupported() {
        return isWithinLimits();
    }

    /** The step table behind the quantity wheel, brought up to date. */
    public WheelAdapterLogicHolder createWheelAdapterLogicHolder() {
        refreshTicks();
        // The shared table itself is returned, not a copy, so later refreshTicks calls change what
        // the wheel reads.
        return incrementHelper;
    }

    @Override
    protected String ticketValue(OrderDataParcelable ticket) {
        // The ticket's quantity text is used as this field's ticket value.
        return ticket.getQuantity();
    }

    public boolean usesDecimalKeyboard() {
        final OrderEntryHost host = getHost();
        // Needs fractional orders to be allowed, and either a crypto instrument or share mode.
        return isFractionalAllowed()
                && (SecurityType.isCrypto(host.getSecurityType())
                || !host.isAmountMode());
    }

    public String buildFormattedValue() {
        final OrderRulesResponse orderRules = getOrderRules();
        OrderParamValueHolder holder = (OrderParamValueHolder) getRawValue();
        // Without rules or a value there is nothing to check, so null is returned.
        if (orderRules != null && holder != null) {
            final OrderFieldViews binding = getBinding();
            // The quantity is formatted as it would appear in the field, focused or not, before
            // being passed to the validation check with the account, order type and mode.
            boolean isFocused = binding != null && binding.getValueView().hasFocus();
            Double qty = (Double) holder.getValue();

            final OrderEntryHost host = getHost();
            return OrderUtils.getOrderValidationError(qty,
                    formatQty(qty, isFocused),
                    host.getAccountModel(),
                    host.getOrderTypeItem(),
                    orderRules,
                    host.isAmountMode(),
                    null,
                    host.getSecurityType(),
                    false
            );
        } else {
            return null;
        }
    }
}
