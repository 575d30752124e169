/*
 * Quantity editor on an integer wheel field that keeps every parsed or typed quantity between 1
 * and getMaxSteps (100). Typed text goes through setRawText, which falls back to the current value
 * and clamps before notifying. The wheel is fixed at steps of 25 between 25 and 100.
 */
package app.orders.entry;

import app.resources.StringIds;
import app.resources.ViewIds;
import app.text.TextResources;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.wheel.IntegerEditorField;

import atws.shared.activity.orders.OrderParamItem;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.ui.component.WheelValueComponent;

import java.util.List;
import java.util.UnknownFormatConversionException;

public class IntegerOrderEditor extends IntegerEditorField implements OrderEntryValueSource {

	/**
	 * Read once when the class loads and used only to format quantities while the field is
	 * unfocused.
	 */
	public static final String quantityFormat = TextResources.getString(StringIds.quantity_format);

	public IntegerOrderEditor(ViewGroup layoutViewGroup, Activity parentActivity, List items, View parentView,
			OrderParamItem.OrderParamListener orderParamListener, TextWatcher textWatcher) {
		super(layoutViewGroup, null, parentActivity, items, parentView, Integer.MAX_VALUE, ViewIds.param_title, ViewIds.quantity_editor, ViewIds.quantity_editor_text, Integer.MAX_VALUE, Integer.MAX_VALUE, orderParamListener);
		TextView editTextView = getEditTextView();
		// The watcher is attached only when both the edit view and a watcher exist.
		if (editTextView != null && textWatcher != null) {
			editTextView.addTextChangedListener(textWatcher);
		}
	}

	public final Integer clampQuantity(Integer value) {
		// Null or below 1 becomes 1 and above 100 becomes 100, so 0 gives 1, 250 gives 100 and 40
		// stays 40.
		return value == null || value < 1 ? 1 : Math.min(value, getMaxSteps());
	}

	@Override public void setRawText(String newQuantityStr) {
		Integer currentValue = (Integer) getValue2();
		// Text is parsed as a double and truncated, so "12.9" gives 12; unparsable text keeps the
		// current value, or 25 when there is none.
		Integer newValue = new Double(WheelValueComponent.parseDoubleOrDefault(newQuantityStr, currentValue == null ? getCurrentValue() : currentValue)).intValue();
		setValueAndNotify(clampQuantity(newValue));
	}

	@Override public String formatValue2(Object value) {
		return formatQuantity((Integer) value);
	}

	@Override public int getTitleResId() {
		return 0;
	}

	@Override public int getMaxRange() {
		return ViewIds.max_range;
	}

	@Override public PriceIncrementRule getWheelState() {
		// The raw value must be a non-null Integer, or the cast or the unboxing fails.
		PriceIncrementRule rule = new PriceIncrementRule(Double.valueOf(((Integer) getRawValue()).intValue()), 25.0);
		rule.setMinPrice(25.0).setMaxPrice(100.0);
		return rule;
	}

	@Override public Integer getCurrentValue() {
		return 25;
	}

	@Override public Integer getMaxSteps() {
		return 100;
	}


	@Override public void applyRecord(Object record) {
	}

	public String formatQuantity(Integer value) {
		String quantityStr;
		try {
			View view = getEditTextView();
			boolean isFocused = view != null && view.hasFocus();
			if (value == null) {
				quantityStr = "";
			} else {
				// Bare digits while focused for editing, and the quantity format applied
				// otherwise.
				quantityStr = isFocused ? value.toString() : String.format(quantityFormat, value.toString());
			}
		} catch (UnknownFormatConversionException ufEx) {
			// Reached only for a non-null value, since the null branch does no formatting.
			quantityStr = value.toString();
		}
		return quantityStr;
	}

	@Override public Integer parseValue2(String value) { return parseValue(value); }
	@Override public String getDisplayValue() { return getRawValue().toString();	}

	@Override
	public Integer parseValue(String newQuantityStr) {
		// Whatever parseInteger returns, including null, is clamped into 1..100.
		return clampQuantity(parseInteger(newQuantityStr));
	}
}
