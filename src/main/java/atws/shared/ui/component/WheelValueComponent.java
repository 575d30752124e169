/*
 * A single-wheel numeric value editor built on EditablePanel. applyConfig must run first: it
 * builds the wheel items from a copy of the price rule with open limits made finite, sets the
 * integer step and the starting value, and binds the panel. After that, each action changes
 * m_value and then rewrites the input text. onItemChanged takes the value from the wheel. onCancel
 * and onConfirm round it down or up by the step, and submitInput parses typed text. The last three
 * also push the value back onto the wheel.
 */
package atws.shared.ui.component;

import app.logging.StringUtils;

import android.text.method.DigitsKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;

public abstract class WheelValueComponent extends EditablePanel {

    public FormattedValueSource[] m_wheelItems;
    public double m_value = 100;
    public int m_step;

    public WheelValueComponent(ViewGroup root) {
        super(root);
    }

    public static double roundDownToStep(double value, double stepValue, double minAvailableValue, boolean keepZero) {
        double remainder = value % stepValue;
        // Exact multiples drop a whole step. With step 5, 103 becomes 100 and 100 becomes 95. The
        // result is then raised to at least the minimum.
        double roundedDown = value - (remainder != 0.0d ? remainder : stepValue);

        return clampMin(roundedDown, minAvailableValue, keepZero);
    }

    public static double roundUpToStep(double value, double stepValue, double minAvailableValue) {
        double next = clampMin(value + stepValue, minAvailableValue, false);
        // Adds a step, applies the minimum, then floors to a multiple. With step 5, 103 becomes
        // 108 and then 105, and 100 becomes 105.
        return roundToMultiple(next, stepValue);
    }

    public static double parseDoubleOrDefault(CharSequence charSequence, double defaultValue) {
        String text = charSequence.toString().trim();
        // Blank or unparseable text returns the default, so callers keep their value on bad input.
        if (StringUtils.isNotEmpty(text)) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static double clampMin(double value, double minAvailableValue, boolean keepZero) {
        // When keepZero is set, a zero result stays zero even if the minimum is higher.
        if (keepZero && value == 0.0d) {
            return value;
        }
        return Math.max(value, minAvailableValue);
    }

    public static double roundToMultiple(double value, double stepValue) {
        return Math.floor(value / stepValue) * stepValue;
    }

    public double parseValue(CharSequence s, double defaultValue) {
        return parseDoubleOrDefault(s, defaultValue);
    }

    public static double roundToStep(double value, double stepValue, double minAvailableValue) {
        return roundDownToStep(value, stepValue, minAvailableValue, false);
    }

    public void updateText() {
        StringBuffer sb = getInputBuffer();
        sb.setLength(0);
        appendValue(sb, m_value);
        setInputText(sb);
    }

    public double getValue4() {
        return m_value;
    }

    public void setValue2(double value) {
        m_value = value;
    }

    public void appendValue(StringBuffer stringBuffer, double value) {
        stringBuffer.append(value);
    }

    @Override
    public void onCancel() {
        m_value = roundToStep(m_value, m_step, m_wheelItems[0].getMinValue());
        updateText();
        refreshWheel();
    }

    public void refreshWheel() {
        m_wheelItems[0].setValueClamped(m_value);
        refreshAllItems();
    }

    @Override
    public void onItemChanged() {
        m_value = m_wheelItems[0].getCurrentValue();
        updateText();
    }

    @Override
    public void onConfirm() {
        m_value = roundUpToStep(m_value, m_step, m_wheelItems[0].getMinValue());
        updateText();
        refreshWheel();
    }

    @Override
    public void submitInput(CharSequence charSequence) {
        m_value = parseValue(charSequence, m_value);
        updateText();
        refreshWheel();
    }

    @Override
    public void configureEditText(EditText editText) {
        if (null == editText) return;
        // Accepts digits only, with no sign and no decimal point.
        editText.setKeyListener(new DigitsKeyListener(false, false));
    }

    public FormattedValueSource[] getWheelItems() {
        return m_wheelItems;
    }

    public FormattedValueSource[] createWheelItems(PriceIncrementRule rule) {
        // Limits equal to Double.MAX_VALUE or Double.MIN_VALUE become 1e6 and -1e6 on a copy, so
        // the rule passed in is not changed.
        double maxValue = rule.getMaxPrice() == Double.MAX_VALUE ? 1e6d : rule.getMaxPrice();
        double minValue = rule.getMinPrice() == Double.MIN_VALUE ? -1e6d : rule.getMinPrice();
        FormattedValueSource[] source = new FormattedValueSource[1];
        PriceIncrementRule copy = rule.copy().setMaxPrice(maxValue).setMinPrice(minValue);
        source[0] = new FormattedValueSource(copy);
        return source;
    }

    @Override
    public Double getValue() {
        return m_value;
    }

    /** The wheel items for the rule; wheels that adjust the rule first override this. */
    public FormattedValueSource[] createAdapters(PriceIncrementRule rule) {
        return createWheelItems(rule);
    }

    public void applyConfig(PriceIncrementRule priceRule) {
        double maxValue = priceRule.getMaxPrice();
        double minValue = priceRule.getMinPrice();
        double startValue = priceRule.getStartValue();

        if (maxValue == Double.MAX_VALUE) {
            maxValue = 1e6d;
            // The 1e6 cap is kept only when the start value is below it. Otherwise the open limit
            // is restored, so the start value stays inside the range.
            if (!(startValue < 1e6d))
                maxValue = Double.MAX_VALUE;
        }
        if (minValue == Double.MIN_VALUE) {
            minValue = -1e6d;
            if (!(startValue > -1e6d))
                minValue = Double.MIN_VALUE;
        }

        PriceIncrementRule copy = priceRule.copy();
        copy.setMaxPrice(maxValue).setMinPrice(minValue);
        m_wheelItems = createAdapters(copy);
        // The step is the increment times ten, truncated, and at least 1. An increment of 0.5 gives
        // 5 and 0.25 gives 2. It also labels the -/+ buttons.
        m_step = Math.max(1, (int) (priceRule.getIncrement() * 10.0));
        m_value = priceRule.getStartValue();

        int selectedIndex = m_wheelItems[0].getMinIndex();
        int displayMode = copy.getDisplayMode();
        // The panel starts at the first wheel's minIndex or at the display mode, whichever is
        // smaller.
        EditablePanel.PanelConfig config = new EditablePanel.PanelConfig("-" + m_step, "+" + m_step, selectedIndex >= displayMode ? displayMode : selectedIndex);
        super.bind(config, m_wheelItems);
        updateText();
    }
}
