/*
 * A drop-down for the trailing amount's unit, offering "amt" or "%", that fills its value and
 * label from each record. Its spinner callbacks come from TrailingAmountUnitRectProvider, which
 * anchors the popup to a fixed rectangle. The rectangle is built once from
 * OrderParamItemSpinner.ANCHOR_RECT with its left edge set to -5. onUpdate sets read-only under
 * the same condition as the trailing amount price field.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import app.logging.StringUtils;

import app.xml.tags.AlertFieldIds;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orders.OrderData;

public abstract class TrailingAmountUnitDropDown extends IdentityTextControl {
    /**
     * Shared fixed-size list; the constructor hands the base a new ArrayList copy of it.
     */
    public static final List unitOptions = Arrays.asList("amt" , "%");
    public static final Rect unitRect;
    public final OrderEntryDataHolder dataHolder;

    static {
        // Copies top, right and bottom from ANCHOR_RECT and sets the left edge to -5. It runs once
        // at class load, so later changes to ANCHOR_RECT don't reach it.
        unitRect = new Rect(-5, OrderParamItemSpinner.ANCHOR_RECT.top, OrderParamItemSpinner.ANCHOR_RECT.right, OrderParamItemSpinner.ANCHOR_RECT.bottom);
    }

    public TrailingAmountUnitDropDown(OrderEntryView view, OrderParamItem.OrderParamListener listener, OrderEntryDataHolder dataHolder) {
        super(view,  new ArrayList(unitOptions), view.findViewById(ViewIds.trailingAmountRow), ViewIds.trailingUnitNameText, ViewIds.trailingUnitValueText, ViewIds.trailingUnitFieldIcon, listener);
        this.dataHolder = dataHolder;
    }

    public static Rect getUnitRect() {
        return unitRect;
    }

    @Override
    public String parseValue(String value) {
        return value;
    }

    @Override
    public void applyRecord(Object msg) {
        // The unit is read from the record's adjusted total, through toString when it is not null.
        Object value = ((OrderData) msg).getAdjustedTotal();
        String str = value != null ? value.toString() : "";
        // A null or empty unit is stored and shown as "amt".
        setValue(StringUtils.isNotEmpty(str) ? str : "amt");
        getTextView().setText(StringUtils.isNotEmpty(str) ? str : "amt");
        // Editing is blocked while the data holder is locked.
        setEditable(!dataHolder.isLocked());
    }

    @Override
    public int getMaxLines() {
        return AlertFieldIds.TRAILING_UNIT.getId();
    }

    public String formatUnit(String unit) {
        return unit;
    }

    @Override
    public String formatValue(Object value) {
        return formatUnit((String) value);
    }


    @Override
    public int getMaxRange() {
        return ViewIds.trailingRange;
    }

    @Override
    public OrderParamItemSpinner.SpinnerCallbacks createCallbacks(OrderFieldViews fieldViews) {
        return new TrailingAmountUnitRectProvider(this, fieldViews);
    }

    @Override
    public void onUpdate() {
        // Read-only is true only when the holder has a trailing amount and is not restricted, the
        // same test as TrailingAmountPriceItem.
        setReadOnly(dataHolder.hasTrailingAmount() && !dataHolder.isRestricted());
    }

    @Override
    public String toString() {
        return "TrailingAmountUnit[OrderParamItemDropDown]";
    }
}
