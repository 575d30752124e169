/*
 * Builds and runs the order-entry section for algorithm parameters, and the read-only list of
 * algorithm attribute values. inflateParams reads the parameter list for the algorithm named by
 * the host title from the host rules. It creates one control per parameter by value class (Boolean
 * switch, Double/Integer number, String choice, Time) and adds each row to attributesContainer.
 * Values come in through updateFromOrder, which calls setAlgoParameters on the order's delimited
 * key/value string or refresh for the defaults, and go out through getAlgoParameters in the same
 * format. When order data carries an attribute map, displayValues shows plain label/value rows
 * instead, and ensureInflated must run before either kind of row is added.
 */
package atws.shared.activity.orders;

import atws.shared.activity.orders.OrderParamItem.OrderParamListener;
import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.wheel.PriceWheelEditorDialog;
import app.xml.tags.PortfolioChild;

import common.OrderTypeUtil;

import atws.shared.ui.component.PriceWheelDropDownController;
import atws.shared.util.BaseUIUtil;

import com.connection.fix.FixUtils;

import control.FractionalPrice;
import control.PriceRule;
import control.Record;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orders.AlgoConfigResponse;
import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import utils.CommonUtils2;
import utils.NumberUtils;

public class AlgoAttributes {

    /**
     * Maps each attribute tag to its read-only AlgoValueRow; updateValueRows compares these keys
     * with incoming data to decide between updating the text in place and rebuilding every row.
     */
    public final Map valueRows = new HashMap();
    /**
     * Every control built for the current algorithm, in parameter order; in this code
     * visibleParams is filled with the same controls at the same time and cleared together with
     * it.
     */
    public final List<AlgoParam> paramList = new ArrayList<>();
    public final List<AlgoParam> visibleParams = new ArrayList<>();
    public final OrderEntryView host;
    public final LayoutInflater inflater;
    public final OrderEntryDataHolder dataHolder;
    public final OrderParamItem.OrderParamListener callback;

    /**
     * Null until ensureInflated runs; afterwards its visibility doubles as state, since
     * displayValues treats GONE as "no rows shown yet".
     */
    public ViewGroup algoView;
    /**
     * Name of the algorithm whose controls are currently built; inflateParams returns the cached
     * controls while the host title still equals it, and reset clears it to force a rebuild.
     */
    public String lastAlgoName;

    /**
     * Holds either parameter rows or attribute value rows; each path removes all children before
     * adding its own, so the two kinds are never mixed.
     */
    public ViewGroup attributesContainer;

    // flags provider that answers true to every query
    public static final OrderEntryFlags ALWAYS_TRUE = new OrderEntryFlags() {
        @Override
        public boolean isReadOnly() {
            return true;
        }

        @Override
        public boolean hasPendingChanges() {
            return true;
        }
    };

    public AlgoAttributes(OrderEntryView host,
                          OrderEntryDataHolder dataHolder,
                          OrderParamItem.OrderParamListener callback) {
        this.host = host;
        this.dataHolder = dataHolder;
        this.callback = callback;
        // The inflater comes from the host activity, so the host must already have one at
        // construction.
        inflater = LayoutInflater.from(host.getActivity());
    }

    /**
     * Each entry becomes an AlgoValueRow, whose constructor adds itself to attributesContainer;
     * keys and values are cast to String, so any other entry type throws ClassCastException.
     */
    public final void createValueRows(Map rows) {
        for (Object o : rows.entrySet()) {
            Map.Entry attr = (Map.Entry) o;
            String tag = (String) attr.getKey();
            String value = (String) attr.getValue();
            AlgoValueRow container = new AlgoValueRow(tag, value);
            valueRows.put(tag, container);
        }
    }

    /**
     * inflateParams calls this with false after building the controls, so new controls start
     * disabled until a caller enables them.
     */
    public void setAllEnabled(boolean enabled) {
        for (Object o : paramList) {
            ((AlgoParam) o).setEnabled2(enabled);
        }
    }

    /**
     * Only the string and switch controls override enabledConditions; number and time controls use
     * the interface default, which does nothing.
     */
    public void updateEnabledConditions() {
        OrderTypeToken orderType = dataHolder.getOrderType();
        for (AlgoParam param : paramList) {
            param.enabledConditions(orderType);
        }
    }

    /**
     * Returns null when there is no algorithm name; otherwise each control adds its id and value
     * when the value has text. Pairs are joined as key, KEY_VALUE_SEPARATOR, value, with
     * FIELD_SEPARATOR between pairs, so two parameters A=5 and B=true give "A" sep "5" field-sep
     * "B" sep "true". Pair order follows HashMap iteration, the result is "" when nothing is
     * collected, and setAlgoParameters parses this same format.
     */
    public String getAlgoParameters() {
        if (!hasAlgoName()) {
            return null;
        }
        Map res = new HashMap();
        for (AlgoParam param : paramList) {
            param.collectValues(res);
        }
        StringBuilder sb = new StringBuilder();
        for (Object key : res.keySet()) {
            if (sb.length() > 0) {
                sb.append(FixUtils.FIELD_SEPARATOR);
            }
            sb.append((String) key);
            sb.append(FixUtils.KEY_VALUE_SEPARATOR);
            sb.append((String) res.get(key));
        }
        return sb.toString();
    }

    /**
     * Hides the section and forgets the built controls, but leaves their views in
     * attributesContainer; inflateParams removes them on its next build.
     */
    public final void reset() {
        if (algoView != null) {
            algoView.setVisibility(View.GONE);
        }
        paramList.clear();
        visibleParams.clear();
        lastAlgoName = null;
    }

    /**
     * Shared contract for all parameter controls: getParam gives the configuration entry,
     * reloadValue applies its default, applyValues reads a value by parameter id from an
     * id-to-string map, collectValues writes one back, and getValueString gives the outgoing text
     * or null for "no value".
     */
    public interface AlgoParam {
        public void setEnabled2(boolean val);

        public AlgoConfigResponse.AlgoParameter getParam();

        public default void enabledConditions(OrderTypeToken type) {
        }

        public void reloadValue();

        public void applyValues(Map map);

        public void collectValues(Map res);

        public String getValueString();
    }

    /**
     * Choice control whose options are the parameter's legal strings; values are stored and shown
     * unchanged.
     */
    public static class AlgoStringParam extends IdentityTextControl<String> implements AlgoParam {
        public final AlgoConfigResponse.AlgoParameter param;

        public AlgoStringParam(AlgoConfigResponse.AlgoParameter param,
                        OrderScreenHost host,
                        List<String> choices,
                        View container,
                        int parentContainerId,
                        int labelId,
                        int dataId,
                        OrderParamListener callback) {
            super(host, choices, container, parentContainerId, labelId, dataId, callback);
            this.param = param;
            AlgoAttributes.bindClickHandler(this, param);
        }

        public String toDisplayString(String s) {
            return s;
        }

        @Override
        public void applyRecord(Object record) {
        }

        @Override
        public int getTitleResId() {
            return 0;
        }

        @Override
        public String formatValue(Object value) {
            return toDisplayString((String) value);
        }

        @Override
        public AlgoConfigResponse.AlgoParameter getParam() {
            return param;
        }

        /**
         * Scans the conditions whose order type matches. The first match with a non-empty value
         * wins and stops the scan; a match with an empty value keeps it going. A found value is
         * set and the field locked; otherwise the field stays editable. Example: conditions
         * [LMT→"", MKT→"X"] with type MKT set "X" and make the field read-only, while type STP
         * leaves it editable.
         */
        @Override
        public void enabledConditions(OrderTypeToken type) {
            List<AlgoConfigResponse.AlgoCondition> list = param.getEnabledConditions();
            String value = null;
            if (CommonUtils2.hasItems(list)) {
                for (AlgoConfigResponse.AlgoCondition condition : list) {
                    if (OrderTypeUtil.isEqualTo(condition.getOrderType(), type)) {
                        value = condition.getValue();
                        String displayValue = String.format("AlgoStringParam.enabledConditions: %s (%s) set '%s' due '%s'",
                                param.getName(),
                                param.getId(),
                                value,
                                condition);
                        CommonUtils2.logWithFlag(displayValue, true);
                        if (OrderTypeUtil.hasText(value)) {
                            break;
                        }
                    }
                }
            }
            if (OrderTypeUtil.hasText(value)) {
                setValue(value);
            }
            setEditable(OrderTypeUtil.isEmpty(value));
        }

        @Override
        public void reloadValue() {
            // Without a default the current selection is kept rather than cleared.
            if (OrderTypeUtil.hasText(param.getDefaultValue())) {
                setValue(param.getDefaultValue());
            }
        }

        @Override
        public void applyValues(Map map) {
            AlgoAttributes.applyMapValue(this, param, map);
        }

        @Override
        public String getValueString() {
            return getTextValue();
        }

        @Override
        public void collectValues(Map res) {
            AlgoAttributes.collectValue(this, res);
        }

        @Override
        public String parseValue(String value) {
            return value;
        }
    }

    /**
     * Boolean control that can be hidden per order type; while hidden it neither takes nor reports
     * a value.
     */
    public static class AlgoSwitchParam extends SwitchOrderControl implements AlgoParam {
        public final AlgoConfigResponse.AlgoParameter param;
        /**
         * Set by enabledConditions when a "no condition" entry matches the current order type.
         */
        public boolean hidden;

        public AlgoSwitchParam(AlgoConfigResponse.AlgoParameter param,
                               OrderDialogView host,
                               View container,
                               int parentContainerId,
                               int labelId,
                               int dataId,
                               OrderParamListener callback) {
            super(host, container, parentContainerId, labelId, dataId, callback);
            this.param = param;
            // Starts as false, so the switch has a value before any default or order value
            // arrives.
            setBooleanValue(false);
            AlgoAttributes.bindClickHandler(this, param);
        }

        public void onValueChanged(Boolean value) {
        }

        @Override
        public void applyRecord(Object record) {
        }

        @Override
        public int getTitleResId() {
            return 0;
        }

        @Override
        public Boolean parseValue(String value) {
            return PortfolioChild.parseBoolean(value);
        }

        public void setBooleanValue(Boolean val) {
            // Null becomes false, so a parameter missing from the map passed to applyMapValue
            // turns the switch off.
            if (val == null) {
                val = false;
            }
            super.setValue(val);
        }

        @Override
        public void setValue(Object value) {
            setBooleanValue((Boolean) value);
        }

        @Override
        public void updateText(Object val) {
            onValueChanged((Boolean) val);
        }

        @Override
        public boolean isReadOnly() {
            // Reports read-only only when the base control is read-only and the parameter is not
            // hidden.
            return super.isReadOnly() && !hidden;
        }

        @Override
        public AlgoConfigResponse.AlgoParameter getParam() {
            return param;
        }

        /**
         * Any condition that matches the order type and has no condition hides the control.
         * setReadOnly is called only when the hidden state actually changes, so repeated calls
         * with the same order type leave the control alone.
         */
        @Override
        public void enabledConditions(OrderTypeToken type) {
            List<AlgoConfigResponse.AlgoCondition> list = param.getEnabledConditions();
            boolean hidden1 = false;
            if (CommonUtils2.hasItems(list)) {
                for (AlgoConfigResponse.AlgoCondition condition : list) {
                    if (OrderTypeUtil.isEqualTo(condition.getOrderType(), type) && condition.isNoCondition()) {
                        String value = String.format("AlgoSwitchParam.enabledConditions: Hide %s (%s) due '%s'",
                                param.getName(),
                                param.getId(),
                                condition);
                        CommonUtils2.logWithFlag(value, true);
                        hidden1 = true;
                        break;
                    }
                }
            }
            if (hidden != hidden1) {
                hidden = hidden1;
                setReadOnly(!hidden);
            }
        }

        @Override
        public void reloadValue() {
            String value = param.getDefaultValue();
            if (OrderTypeUtil.hasText(value)) {
                setBooleanValue(OrderTypeUtil.parseBoolean(value));
            }
        }

        @Override
        public void applyValues(Map map) {
            // hidden parameters keep their values
            if (hidden) {
                return;
            }
            // The update is bracketed by suppressNotify and enableNotify, so notification is
            // always re-enabled afterwards.
            suppressNotify();
            AlgoAttributes.applyMapValue(this, param, map);
            enableNotify();
        }

        @Override
        public String getValueString() {
            return PortfolioChild.formatBoolean(getRawValue());
        }

        @Override
        public void collectValues(Map res) {
            if (hidden) {
                return; // don't add hidden parameters, don't touch their values
            }
            AlgoAttributes.collectValue(this, res);
        }
    }

    /**
     * Numeric control for Double and Integer parameters, with its own order rules fixed at
     * construction; Double.MAX_VALUE, zero and null all count as "empty".
     */
    public static class AlgoNumberParam extends PriceFieldBase implements AlgoParam {
        public final AlgoConfigResponse.AlgoParameter param;
        public final boolean integerOnly;
        public final OrderRulesResponse orderRules4;
        public final FractionalPrice maxValue;
        public final FractionalPrice minValue;

        public AlgoNumberParam(AlgoConfigResponse.AlgoParameter param,
                                  OrderEntryDataHolder dataHolder,
                                  OrderEntryView host,
                                  ArrayList<String> spinnerValues,
                                  View container,
                                  int parentContainerId,
                                  int labelId,
                                  OrderParamListener callback,
                                  int upDownContainerId,
                                  int buttonUpId,
                                  int buttonDownId,
                                  int editTextId) {
            super(dataHolder, host, spinnerValues, container, parentContainerId, labelId, callback, upDownContainerId, buttonUpId, buttonDownId, editTextId);
            this.param = param;
            integerOnly = CommonUtils2.equalsIgnoreCase(param.getValueClassName(), "Integer");
            // Must follow the integerOnly assignment, because setupInputType reads it to choose
            // the keyboard.
            setupInputType();
            // Integer parameters use default rules, and decimal ones use a 0.01 increment, which
            // sets the step of the price wheel and the parsing precision.
            orderRules4 = integerOnly ? OrderRulesResponse.createDefault() : OrderRulesResponse.createWithIncrement("0.01");
            super.setOrderRules(orderRules4);
            PriceRule priceRules = orderRules4.getPriceRules();
            minValue = priceRules.toPrice(param.getMaxValue());
            maxValue = priceRules.toPrice(param.getMinValue());
            if (CommonUtils2.isZeroOrMaxValue(maxValue.getValue())) {
                // no limit set for this bound
                priceRules.setAdjustable(true);
            }
            // MAX_VALUE is this control's empty marker, so the field starts blank until
            // reloadValue or applyValues supplies a value.
            setValue(Double.MAX_VALUE);
            AlgoAttributes.bindClickHandler(this, param);
        }

        @Override
        public int getTitleResId() {
            return 0;
        }

        @Override
        public int getMaxRange() {
            return ViewIds.algo_param_container;
        }

        @Override
        public boolean isEmptyAsZero() {
            return true;
        }

        @Override
        public boolean isZeroAllowed() {
            return param.isRequired();
        }

        /**
         * Empty values (null, zero or MAX) fail only for required parameters. Any other value
         * fails when it is above minValue or below maxValue, and each bound is skipped when it is
         * zero or MAX. Example: minValue 100 and maxValue 10 reject 150 and 5 but accept 50; with
         * both bounds 0, any non-empty value passes.
         */
        @Override
        public boolean isValidValue(Double value) {

            boolean isInRange = true;
            if (CommonUtils2.isNullOrZeroOrMax(value)) {
                if (param.isRequired()) {
                    isInRange = false;
                }
            } else {
                double gtValue = minValue.getValue();
                if (!CommonUtils2.isNullOrZeroOrMax(value) &&
                        !CommonUtils2.isZeroOrMaxValue(gtValue) &&
                        value > gtValue) {
                    isInRange = false;
                }

                double ltValue = maxValue.getValue();
                if (!CommonUtils2.isNullOrZeroOrMax(value) && !CommonUtils2.isZeroOrMaxValue(ltValue) && value < ltValue) {
                    isInRange = false;
                }
            }
            return isInRange;
        }

        @Override
        public void applyRecord(Object record) {
        }

        @Override
        public String formatValue(Object value) {
            return formatValueText((Double) value);
        }

        @Override
        public String formatValueText(Double value) {
            if (!integerOnly) {
                return super.formatValueText(value);
            }
            // In integer mode empty values show as "" and others are truncated, so 12.7 shows as
            // "12".
            return CommonUtils2.isNullOrZeroOrMax(value) ? "" : String.valueOf(value.intValue());
        }

        @Override
        public FractionalPrice getLowerLimit() {
            return minValue;
        }

        @Override
        public boolean isDisplayUpdateEnabled() {
            return false;
        }

        @Override
        public boolean isValidValue(Object val) {
            return isValidValue((Double) val);
        }

        public final void setupInputType() {
            TextView textView = getEditTextView();
            if (textView != null) {
                // Integer parameters get a digits-only keyboard; decimal ones also allow a decimal
                // point.
                textView.setInputType(integerOnly ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }

        @Override
        public AlgoConfigResponse.AlgoParameter getParam() {
            return param;
        }

        /**
         * A default value is parsed with this control's rules, and unparseable text becomes 0.
         * Without a default, a required parameter starts at maxValue when that bound is set
         * (neither zero nor MAX), and otherwise stays empty at MAX. Example: no default, required,
         * maxValue 10 gives 10; not required gives an empty field.
         */
        @Override
        public void reloadValue() {
            double val;
            String value = param.getDefaultValue();
            boolean noMaxValue = CommonUtils2.isZeroOrMaxValue(maxValue.getValue());
            if (OrderTypeUtil.hasText(value)) {
                FractionalPrice parsed = orderRules4.getPriceRules().parse(value);
                val = parsed != null ? parsed.getValue() : 0;
            } else {
                val = !noMaxValue && param.isRequired() ? maxValue.getValue() : Double.MAX_VALUE;
            }
            setValue(val);
        }

        @Override
        public OrderRulesResponse getOrderRules() {
            return orderRules4;
        }

        /**
         * Ignores rules supplied from outside, so orderRules4, installed through
         * super.setOrderRules in the constructor, stays in effect.
         */
        @Override
        public void setOrderRules(OrderRulesResponse rules) {
        }

        @Override
        public void applyValues(Map map) {
            AlgoAttributes.applyMapValue(this, param, map);
        }

        @Override
        public String getValueString() {
            Double v = getRawValue();
            // Returning null for empty values makes collectValue leave this parameter out of the
            // outgoing string.
            if (CommonUtils2.isNullOrZeroOrMax(v)) {
                return null;
            }
            return integerOnly ? Integer.toString(v.intValue()) : formatValueText(v);
        }

        @Override
        public void collectValues(Map res) {
            AlgoAttributes.collectValue(this, res);
        }

        @Override
        public Dialog createRulesDialog(Activity activity, View container, PriceRule priceRules, FractionalPrice value, FractionalPrice oldValue, boolean readOnly) {
            // Integer parameters get a wheel dialog that formats plain numbers; decimal ones use
            // the base price dialog.
            if (integerOnly) {
                return new AlgoIntegerDialog(
                        activity,
                        priceRules,
                        value,
                        oldValue,
                        getUpperLimit(),
                        getLowerLimit(),
                        this,
                        null,
                        getDataHolder().getHost2().getContainerView(),
                        container,
                        false,
                        getDataHolder(),
                        readOnly);
            }
            return super.createRulesDialog(activity, container, priceRules, value, oldValue, readOnly);
        }

        @Override
        public Double getDefaultPrice() {
            return 0d;
        }
    }

    /**
     * Time parameter stored as a Calendar and sent as epoch milliseconds; the picker button is
     * hidden.
     */
    public static class AlgoTimeParam extends OrderTimeParamItem implements AlgoParam {
        public final AlgoConfigResponse.AlgoParameter param;

        public AlgoTimeParam(AlgoConfigResponse.AlgoParameter param,
                      OrderEntryFlags orderEntryHost,
                      Activity activity,
                      View container,
                      int labelId,
                      int dataId,
                      OrderParamListener callback) {
            super(orderEntryHost, activity, container, labelId, dataId, callback);
            this.param = param;
            // Starts with no time selected before any default or order value arrives.
            setCalendar(null);
            pickerButton.setVisibility(View.GONE);
            useNowIfAllowed();
            AlgoAttributes.bindClickHandler(this, param);
        }

        @Override
        public int getTitleResId() {
            return 0;
        }

        @Override
        public void applyRecord(Object record) {
        }

        /**
         * Parses epoch milliseconds; empty text, or a value that parses to zero or Long.MAX_VALUE,
         * gives null, meaning "no time", so "0" yields null.
         */
        @Override
        public Calendar parseValue(String value) {
            if (OrderTypeUtil.isEmpty(value)) {
                return null;
            }
            long calValue = NumberUtils.parseLong(value);
            if (CommonUtils2.isZeroOrMaxLong(calValue)) {
                return null;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(calValue);
            return cal;
        }

        @Override
        public AlgoConfigResponse.AlgoParameter getParam() {
            return param;
        }

        @Override
        public void reloadValue() {
            // An absent or unparseable default leaves the current time unchanged.
            String value = param.getDefaultValue();
            Calendar cal = null;
            if (OrderTypeUtil.hasText(value)) {
                cal = parseValue(value);
            }
            if (cal != null) {
                setCalendar(cal);
            }
        }

        @Override
        public void applyValues(Map map) {
            AlgoAttributes.applyMapValue(this, param, map);
        }

        @Override
        public String getValueString() {
            Calendar c = getSelectedCalendar();
            // Sends the selected time as epoch milliseconds, or null so collectValue skips it.
            return c != null ? Long.toString(c.getTime().getTime()) : null;
        }

        @Override
        public void collectValues(Map res) {
            AlgoAttributes.collectValue(this, res);
        }

        @Override
        public void setValue(Object value) {
            setCalendar((Calendar) value);
        }

        @Override
        public void setCalendar(Calendar cal) {
            // Every calendar change, including from setValue and reloadValue, goes through showNow
            // afterwards.
            super.setCalendar(cal);
            showNow();
        }
    }

    /**
     * Only values with text are stored, keyed by parameter id after bidi stripping; a later
     * control with the same id overwrites an earlier one.
     */
    public static void collectValue(AlgoParam param, Map res) {
        String value = param.getValueString();
        if (OrderTypeUtil.hasText(value)) {
            res.put(param.getParam().getId(), BaseUIUtil.stripBidiIfNeeded(value));
        }
    }

    /**
     * A row's hint icon shows the parameter description as a tooltip and is hidden when there is
     * no description; rows without the icon are left untouched.
     */
    public static void bindClickHandler(OrderParamItem param, AlgoConfigResponse.AlgoParameter pe) {
        View imageView = param.getHostView().findViewById(ViewIds.algo_param_hint);
        final String description = pe.getDescription();
        if (imageView != null) {
            if (OrderTypeUtil.hasText(description)) {
                imageView.setOnClickListener(v -> showHint(description, v));
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    public static void showHint(String description, View v) {
        BaseUIUtil.showTooltip(v, description);
    }

    public static void applyMapValue(OrderParamItem paramItem, AlgoConfigResponse.AlgoParameter param, Map map) {
        String value = (String) map.get(param.getId());
        // A missing or empty value becomes MAX_VALUE for number controls (their empty marker) and
        // null for the others; anything else goes through the control's parseValue.
        Object actualValue = !OrderTypeUtil.hasText(value) ? paramItem instanceof AlgoNumberParam ? Double.MAX_VALUE : null : paramItem.parseValue(value);
        // Nothing is written while the control reports itself active, so its current value is
        // kept.
        if (!paramItem.isActive()) {
            paramItem.setValue(actualValue);
        }
    }

    /**
     * Inner class because it uses the outer inflater and attributesContainer, so ensureInflated
     * must have run before one is created.
     */
    public class AlgoValueRow {
        public TextView valueView;

        public AlgoValueRow(String label, String value) {
            // Inflated without attaching, then added explicitly at the end of the constructor,
            // after its texts are set.
            ViewGroup rowView = (ViewGroup) inflater.inflate(LayoutIds.algo_value_row, attributesContainer, false);
            TextView textView = (TextView) rowView.findViewById(ViewIds.algo_param_label);
            textView.setText(label);
            valueView = (TextView) rowView.findViewById(ViewIds.algo_attribute_value);
            updateValue(value, label);
            attributesContainer.addView(rowView);

            BaseUIUtil.setContentDescriptionByMode(textView, label, label + "_VALUE");
        }

        public void updateValue(String value, String tag) {
            valueView.setText(value);
            BaseUIUtil.setContentDescriptionByMode(valueView, value, tag + "_VALUE");
        }
    }

    /**
     * Returns the secondary price as an attribute map only for active orders with data and no
     * underlying string; any other case gives null, which updateFromOrder treats as "show editable
     * controls".
     */
    public static Map getParamsMap(OrderData data) {
        if (data != null && data.isActive() && data.hasData()) {
            Object priceMap = data.getSecondaryPrice();
            if (OrderTypeUtil.isEmpty(data.getUnderlying()) &&
                    priceMap != null) {
                return (Map) priceMap;
            }
        }
        return null;
    }

    /**
     * With skipHidden the controls are also reset to defaults and their order-type conditions
     * reapplied.
     */
    public List getParams(boolean skipHidden) {
        List res = inflateParams();
        if (skipHidden) {
            refresh();
        }
        return res;
    }

    /**
     * Rebuilds the controls only when the algorithm name changed. No name resets the section; an
     * unknown algorithm or one without parameters returns an empty list without recording the
     * name, so the next call tries again.
     */
    public List inflateParams() {
        ensureInflated();

        String algoName = host.getTitle();
        if (OrderTypeUtil.isEqual(algoName, lastAlgoName)) {
            return visibleParams;
        }

        if (attributesContainer.getChildCount() > 0) {
            attributesContainer.removeAllViews();
        }

        paramList.clear();
        visibleParams.clear();
        if (!hasAlgoName()) {
            reset();
            return Collections.emptyList();
        }

        List<AlgoConfigResponse.AlgoParameter> parameters;
        AlgoConfigResponse.Algo type = OrderEntryDataHolder.findOrderTypeById(host.getRules(), algoName);
        if (type != null) {
            parameters = type.getParameters();
        } else {
            parameters = Collections.emptyList();
        }

        if (CommonUtils2.isCollectionEmpty(parameters)) {
            CommonUtils2.logWarning("AlgoAttributes.inflateIbalgoContainerAndRows: no parameters for " + type);
            return Collections.emptyList();
        }

        algoView.setVisibility(View.VISIBLE);
        lastAlgoName = algoName;

        // A value class other than the four handled ones is logged and adds no control or row.
        for (AlgoConfigResponse.AlgoParameter pe : parameters) {
            View view = null;
            String valueClass = pe.getValueClassName();
            if (CommonUtils2.equalsIgnoreCase(valueClass, "Boolean")) {
                view = inflater.inflate(LayoutIds.algo_switch_row, null);
                final AlgoSwitchParam param = new AlgoSwitchParam(
                        pe,
                        host,
                        view,
                        ViewIds.algo_param_container,
                        ViewIds.algo_switch,
                        ViewIds.algo_param_label,
                        callback);
                paramList.add(param);
                visibleParams.add(param);
            } else if (CommonUtils2.equalsIgnoreCase(valueClass, "Double") ||
                    CommonUtils2.equalsIgnoreCase(valueClass, "Integer")) {
                view = inflater.inflate(LayoutIds.algo_number_row, null);
                final AlgoNumberParam param = new AlgoNumberParam(pe,
                        dataHolder,
                        host,
                        null,
                        view,
                        ViewIds.algo_number_container,
                        ViewIds.algo_number_label,
                        callback,
                        ViewIds.algo_up_down_container,
                        ViewIds.algo_button_up,
                        ViewIds.algo_button_down,
                        ViewIds.algo_number_edit);
                paramList.add(param);
                visibleParams.add(param);
            } else if (CommonUtils2.equalsIgnoreCase(valueClass, "String")) {
                view = inflater.inflate(LayoutIds.algo_string_row, null);
                final AlgoStringParam param = new AlgoStringParam(pe,
                        host,
                        pe.getLegalStrings(),
                        view,
                        ViewIds.algo_string_container,
                        ViewIds.algo_string_label,
                        ViewIds.algo_string_value,
                        callback);
                paramList.add(param);
                visibleParams.add(param);
            } else if (CommonUtils2.equalsIgnoreCase(valueClass, "Time")) {
                view = inflater.inflate(LayoutIds.algo_time_row, null);
                final AlgoTimeParam param = new AlgoTimeParam(pe,
                        ALWAYS_TRUE,
                        host.getActivity(),
                        view,
                        ViewIds.algo_time_label,
                        ViewIds.algo_time_value,
                        callback);
                paramList.add(param);
                visibleParams.add(param);
            }
            if (view != null) {
                attributesContainer.addView(view);
                TextView textView = (TextView) view.findViewById(ViewIds.algo_param_label);
                textView.setText(pe.getName());
            } else {
                CommonUtils2.logError("AlgoAttributes.inflateIbalgoContainerAndRows: unknown class name " + valueClass);
            }
        }

        // New controls always start disabled, whatever the enable state of the previous
        // algorithm's controls was.
        setAllEnabled(false);
        return visibleParams;
    }

    public final void displayValues(Map data) {
        ensureInflated();
        // GONE means no rows are shown, so rows are rebuilt and the view is shown. Otherwise
        // existing rows are updated or rebuilt.
        if (algoView.getVisibility() == View.GONE) {
            valueRows.clear();
            attributesContainer.removeAllViews();
            createValueRows(data);
            algoView.setVisibility(View.VISIBLE);
        } else {
            updateValueRows(data);
        }
    }

    /**
     * Runs its body once: the host must contain the stub view, and the inflated section starts
     * hidden.
     */
    public final void ensureInflated() {
        if (algoView == null) {
            ViewStub stub = (ViewStub) host.findViewById(ViewIds.algo_attributes_stub);
            stub.setLayoutResource(LayoutIds.algo_attributes);
            algoView = (ViewGroup) stub.inflate();
            attributesContainer = (ViewGroup) algoView.findViewById(ViewIds.algo_attributes_container);
            TextView headerView = (TextView) algoView.findViewById(ViewIds.algo_attributes_header);
            if (headerView != null) {
                headerView.setText(StringIds.algo_attributes_title);
            }
            algoView.setVisibility(View.GONE);
        }
    }

    public final void updateValueRows(Map data) {
        // Same key set: only the texts change, so row views are kept. Any added or removed key
        // rebuilds every row.
        if (OrderTypeUtil.isEqualTo(valueRows.keySet(), data.keySet())) {
            for (Object o : data.entrySet()) {
                Map.Entry attribute = (Map.Entry) o;
                AlgoValueRow valueRow = (AlgoValueRow) valueRows.get(attribute.getKey());
                valueRow.updateValue((String) attribute.getValue(), (String) attribute.getKey());
            }
        } else {
            valueRows.clear();
            attributesContainer.removeAllViews();
            createValueRows(data);
        }
    }

    /**
     * An attribute map on the order switches to read-only value rows. Otherwise, with an order and
     * an algorithm name, the controls are built. With reloadAll and no stored string they take the
     * defaults; otherwise the stored string is applied. Without an order or a name the section is
     * reset. Only the editing path returns controls.
     */
    public List updateFromOrder(OrderData order, boolean reloadAll) {
        Map paramsMap = getParamsMap(order);
        List res = Collections.emptyList();
        if (!OrderTypeUtil.isEmptyMap(paramsMap)) {
            displayValues(paramsMap);
        } else {
            if (order != null && hasAlgoName()) {
                res = inflateParams();
                String underlying = order.getUnderlying();
                if (reloadAll && OrderTypeUtil.isEmpty(underlying)) {
                    refresh();
                } else {
                    setAlgoParameters(underlying);
                }
            } else {
                reset();
            }
        }
        return res;
    }

    /**
     * Parses algo parameters string representation from OrderData.getUnderlying()
     * and applies it to the UI controls.
     */
    public final void setAlgoParameters(String underlying) {
        // values are applied to all controls even when the string is empty
        Map res = new HashMap();
        if (!OrderTypeUtil.isEmpty(underlying)) {
            // A piece that does not split into exactly one key and one value is logged and
            // dropped; the other pairs are still applied.
            List<String> values = OrderTypeUtil.split(underlying, FixUtils.FIELD_SEPARATOR, true);
            for (String v : values) {
                List<String> keyAndValue = OrderTypeUtil.split(v, FixUtils.KEY_VALUE_SEPARATOR, true);
                if (keyAndValue.size() == 2) {
                    res.put(keyAndValue.get(0), keyAndValue.get(1));
                } else {
                    CommonUtils2.logError("AlgoAttributes.setAlgoParameters: incorrect key/vale par " + v);
                }
            }
        }
        // Controls whose id is absent from the map receive an empty value through applyMapValue.
        for (AlgoParam param : paramList) {
            param.applyValues(res);
        }
    }

    /**
     * The host title is the algorithm name; empty text means no algorithm is selected.
     */
    public final boolean hasAlgoName() {
        return OrderTypeUtil.hasText(host.getTitle());
    }

    public void refresh() {
        // Defaults go first so that values forced by enabled conditions override them.
        for (AlgoParam param : paramList) {
            param.reloadValue();
        }
        updateEnabledConditions();
    }

    /**
     * Wheel dialog for integer parameters whose wheel formats values with
     * OrderRulesResponse.formatPlain.
     */
    public static class AlgoIntegerDialog extends PriceWheelEditorDialog {

        public AlgoIntegerDialog(Activity activity,
                          PriceRule rules,
                          FractionalPrice value,
                          FractionalPrice oldValue,
                          FractionalPrice upperLimit,
                          FractionalPrice lowerLimit,
                          OrderEntryField orderEntryField,
                          Record record,
                          ViewGroup container,
                          View anchor,
                          boolean readOnlyMode,
                          OrderStatusHandler orderStatusHandler,
                          boolean locked) {
            super(activity, rules, value, oldValue, upperLimit, lowerLimit, orderEntryField, record, container, anchor, readOnlyMode, orderStatusHandler, locked);
        }

        @Override
        public PriceWheelDropDownController createWheel(ViewGroup container,
                                                           double step,
                                                           PriceRule rules,
                                                           Record record,
                                                           boolean locked,
                                                           OrderStatusHandler orderStatusHandler,
                                                           OrderEntryField orderEntryField,
                                                           boolean lastTimeRF) {
            return new PriceWheelDropDownController(container,
                    step,
                    rules,
                    record,
                    locked,
                    orderStatusHandler,
                    orderEntryField,
                    lastTimeRF) {
                @Override
                public String formatPrice(double value) {
                    return OrderRulesResponse.formatPlain(value);
                }
            };
        }
    }
}
