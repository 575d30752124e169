/*
 * Wheel dialog for picking a price in steps of a multiplier. Initial, minimum and maximum prices
 * are divided by the multiplier into a PriceIncrementRule carried in the init intent. The chosen
 * wheel position is multiplied back, snapped by the PriceRule and pushed into the OrderEntryField.
 * The dialog is shown after a short delay, and its width shrinks when the drop-down controller has
 * a record.
 */
package app.wheel;

import resources.StringResources;

import app.resources.DimenRes;
import app.resources.LayoutIds;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.orders.OrderEntryField;
import atws.shared.activity.orders.OrderStatusHandler;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.ui.component.PriceWheelDropDownController;
import atws.shared.ui.component.EditablePanel;
import atws.shared.util.Notifier;

import control.FractionalPrice;
import control.PriceRule;
import control.Record;

import java.math.BigDecimal;

public class PriceWheelEditorDialog extends DefaultWheelDialog implements Notifier {

    public final FractionalPrice multiplier;
    public final OrderStatusHandler orderContext;

    public final Record record;
    public final OrderEntryField orderPresenter;
    public final PriceRule priceLevels;
    public final boolean editable;
    public final boolean showCashField;
    /**
     * This flag adds the optional control width to computeSpacing.
     */
    public boolean zeroAllowed;

    /**
     * Despite its name, this method delegates unchanged to computeValue.
     */
    public static Double priceToShares(Double priceIndex, Double orderSize, PriceRule priceRule) {
        return computeValue(priceIndex, orderSize, priceRule);
    }

    public PriceWheelEditorDialog(Activity activity, final PriceRule priceLevels, FractionalPrice fractionalPrice, final FractionalPrice fractionalPrice2, FractionalPrice fractionalPrice3, FractionalPrice fractionalPrice4, final OrderEntryField orderPresenter, Record record, ViewGroup parent, View anchorView, boolean editable, OrderStatusHandler orderContext, boolean showCashField) {
        // The listener dismisses first and then converts position d back with fractionalPrice2 as
        // the multiplier; a null result from computeValue is passed to the presenter as is.
        super(activity, buildInitIntent(fractionalPrice, fractionalPrice2, fractionalPrice3, fractionalPrice4), new WheelEditorDialog.OnWheelValueListener() {
            @Override
            public void onValueSet(DialogInterface dialogInterface, Double d) {
                dialogInterface.dismiss();
                orderPresenter.setValueAndNotify(PriceWheelEditorDialog.priceToShares(d, Double.valueOf(fractionalPrice2.getValue()), priceLevels));
            }
        }, parent, anchorView);
        this.record = record;
        this.orderContext = orderContext;
        this.orderPresenter = orderPresenter;
        this.priceLevels = priceLevels;
        this.multiplier = fractionalPrice2;
        this.editable = editable;
        this.showCashField = showCashField;
        // True when the dialog is editable or the presenter reports its value as selectable.
        this.zeroAllowed = editable || orderPresenter.isValueSelectable();
        // Content is initialised only after every field is assigned, because the overridden
        // initWheel and computeSpacing read priceLevels, multiplier, record and zeroAllowed.
        initContent();
        readIntent(getIntent());
        final PriceWheelEditorDialog priceWheelEditorDialog = this;
        // Showing is posted 110 ms later on the decor view, so show() runs on the UI thread after
        // the constructor has returned.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public final void run() {
                priceWheelEditorDialog.showDialog();
            }
        }, 110L);
    }

    /**
     * priceIndex must be non-null because it is unboxed; the low-end marker returns
     * PriceRule.minValue without consulting priceRule, and a null rule or a null snapped price
     * yields null.
     */
    public static Double computeValue(Double priceIndex, Double orderSize, PriceRule priceRule) {
        FractionalPrice price;
        // Double.MIN_VALUE and Double.MAX_VALUE mark the lower and upper ends of the wheel
        if (priceIndex.doubleValue() == Double.MIN_VALUE) {
            return PriceRule.minValue;
        }
        // The high-end marker maps to PriceRule.maxValue without using orderSize. Any other
        // position is multiplied exactly in BigDecimal before it is converted back. For example,
        // 4.0 × 0.25 gives 1.0, which toPrice then snaps.
        BigDecimal bigDecimal = priceIndex.doubleValue() == Double.MAX_VALUE ? BigDecimal.valueOf(PriceRule.maxValue.doubleValue()) : BigDecimal.valueOf(priceIndex.doubleValue()).multiply(BigDecimal.valueOf(orderSize.doubleValue()));
        if (priceRule != null) {
            price = priceRule.toPrice(bigDecimal.doubleValue());
        } else {
            price = null;
        }
        if (price == null) {
            return null;
        }
        return Double.valueOf(price.getValue());
    }

    /**
     * Prices are converted to wheel units by dividing by fractionalPrice2. For example, an initial
     * 10.0 with multiplier 0.5 starts the wheel at 20.0 with step 1.0. An initial value that
     * PriceRule treats as max becomes Double.MAX_VALUE, which computeValue recognises. A zero
     * multiplier would give infinite or NaN positions.
     */
    public static Intent buildInitIntent(FractionalPrice fractionalPrice, FractionalPrice fractionalPrice2, FractionalPrice fractionalPrice3, FractionalPrice fractionalPrice4) {
        double value = fractionalPrice.getValue();
        double value2 = fractionalPrice2.getValue();
        PriceIncrementRule priceIncrementRule = new PriceIncrementRule(Double.valueOf(PriceRule.isMaxValue(Double.valueOf(value)) ? Double.MAX_VALUE : value / value2), 1.0d);
        // The minimum and maximum bounds are optional, and when present they are divided by the
        // same multiplier.
        if (fractionalPrice3 != null) {
            priceIncrementRule.setMinPrice(fractionalPrice3.getValue() / value2);
        }
        if (fractionalPrice4 != null) {
            priceIncrementRule.setMaxPrice(fractionalPrice4.getValue() / value2);
        }
        Intent intent = new Intent();
        intent.putExtra("atws.activity.wheeleditor.init_info", priceIncrementRule);
        return intent;
    }

    private void showDialog() {
        show();
    }

    @Override
    public int computeWidth(Intent intent) {
        int computeWidth = super.computeWidth(intent);
        // The cast assumes initWheel installed a drop-down controller, which happens only when
        // priceLevels is non-null.
        if (!((PriceWheelDropDownController) getEditorComponent()).hasRecord()) {
            return computeWidth;
        }
        return computeWidth - computeSpacing();
    }

    public final int computeSpacing() {
        // Three wheel controls plus an optional one. For example, with 40 px and 30 px widths this
        // gives 150 px when zeroAllowed and 120 px otherwise.
        return (StringResources.getDimensionPixelSize(DimenRes.wheel_control_width) * 3) + (this.zeroAllowed ? StringResources.getDimensionPixelSize(DimenRes.wheel_optional_control_width) : 0);
    }

    public PriceWheelDropDownController createWheel(ViewGroup parent, double orderSize, PriceRule priceLevels, Record orderRecord, boolean modify, OrderStatusHandler orderContext, OrderEntryField orderPresenter, boolean showCashField) {
        return new PriceWheelDropDownController(parent, orderSize, priceLevels, orderRecord, modify, orderContext, orderPresenter, showCashField);
    }

    @Override
    public void notifyChanged() {
        EditablePanel component = getEditorComponent();
        // The change is forwarded only when the editor component implements Notifier; otherwise it
        // is dropped.
        if (component instanceof Notifier) {
            ((Notifier) component).notifyChanged();
        }
    }

    @Override
    public int getPadding() {
        return DimenRes.wheel_dialog_padding;
    }

    @Override
    public ViewGroup createContentView(Context context) {
        return (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.price_wheel_editor, (ViewGroup) null);
    }

    @Override
    public void initWheel(ViewGroup parent) {
        // Without a price rule, this method installs no wheel component.
        if (this.priceLevels != null) {
            setWheelComponent(createWheel(parent, this.multiplier.getValue(), this.priceLevels, this.record, this.editable, this.orderContext, this.orderPresenter, this.showCashField));
        }
    }
}
