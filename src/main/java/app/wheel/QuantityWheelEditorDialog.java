/*
 * Decimal wheel dialog for entering an order quantity through a CashQtyPanel that can switch
 * between cash and shares. The constructor binds the listener, quantity type and mode flags to the
 * panel, then attaches the order state. setSelectedText records the last entered text.
 * computeWidth uses that text to narrow the dialog by slot-height steps. reloadWithInfo rebuilds
 * the panel and must then reapply the text, intent, callbacks and binding.
 */
package app.wheel;

import app.logging.StringUtils;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.orders.OrderActionCheck;
import atws.shared.activity.orders.OrderFormState;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.component.CashQtyPanel;
import atws.shared.ui.component.PriceWheelComponent;

public class QuantityWheelEditorDialog extends DecimalWheelDialog {
    public final boolean cashMode;
    public boolean cashSelected;
    public final OrderActionCheck actionCheck;
    public final OrderFormState orderState;
    public final CashQtyPanel.QtyEditorListener qtyListener;
    public final String qtyType;
    public final boolean sharesMode;
    public String lastValue = null;

    public QuantityWheelEditorDialog(Activity activity, Intent initValuesInfo, WheelEditorDialog.OnWheelValueListener callback, ViewGroup parent, View anchorView, CashQtyPanel.QtyEditorListener qtyListener, String qtyType, boolean cashSelected, boolean sharesMode, boolean cashMode, OrderFormState orderState, OrderActionCheck actionCheck) {
        super(activity, initValuesInfo, callback, parent, anchorView);
        this.qtyListener = qtyListener;
        this.qtyType = qtyType;
        this.cashMode = cashMode;
        this.sharesMode = sharesMode;
        this.cashSelected = cashSelected;
        // bindEditor needs qtyListener, qtyType, cashMode and cashSelected, which are assigned
        // above. orderState is assigned after it and is set on the panel separately.
        bindEditor();
        CashQtyPanel editorComponent = (CashQtyPanel) getEditorComponent();
        // The selection is updated only when cash starts out selected; otherwise the panel keeps
        // the state set by bind.
        if (cashSelected) {
            editorComponent.updateSelection(sharesMode, cashMode);
        }
        this.orderState = orderState;
        this.actionCheck = actionCheck;
        editorComponent.setOrder(orderState);
    }

    @Override
    public int computeWidth(Intent intent) {
        int computeWidth = super.computeWidth(intent);
        int slotHeight = getSlotHeight();
        // The width always loses one slot height, loses a second when the intent sets the
        // cash/shares switch flag, and a third on a side mismatch. For example, base 600 with slot
        // 50 gives 550, 500 or 450.
        int i = computeWidth - slotHeight;
        if (intent != null && intent.getBooleanExtra("atws.activity.wheeleditor.qty.cash.shares.switch", false)) {
            i -= slotHeight;
        }
        return OrderUtils.isSideMismatchedWithPosition(this.lastValue, this.orderState) ? i - slotHeight : i;
    }

    public final void bindEditor() {
        CashQtyPanel cashQtyPanel = (CashQtyPanel) getEditorComponent();
        cashQtyPanel.bind(this.qtyListener, this.qtyType, this.cashMode, this.cashSelected);
    }

    /**
     * cashSelected is stored first so the final bindEditor binds the new state. The wheel is then
     * rebuilt in wheel_container, and the text and intent are applied to the new panel.
     */
    public void reloadWithInfo(Intent intent, String selectedString, boolean cashSelected, boolean fireChangeAction) {
        this.cashSelected = cashSelected;
        initWheel((ViewGroup) getActivity().findViewById(ViewIds.wheel_container));
        setSelectedText(selectedString, fireChangeAction);
        readIntent(intent);
        ((PriceWheelComponent) getEditorComponent()).setValueListener(this.callbacks);
        bindEditor();
    }

    public void setLoading(boolean loading) {
        getEditorComponent().setVisible(loading);
    }

    public void setSelectedText(String value, boolean reload) {
        OrderActionCheck orderActionCheck = this.actionCheck;
        // A disabled action check ignores the call entirely, leaving both the panel and lastValue
        // untouched; a null check allows the update.
        if (orderActionCheck != null && !orderActionCheck.isEnabled()) {
            return;
        }
        CashQtyPanel cashQtyPanel = (CashQtyPanel) getEditorComponent();
        cashQtyPanel.setQuantity(value, reload);
        // The intent is re-read only when the text changes, because lastValue feeds the
        // side-mismatch test in computeWidth.
        if (!StringUtils.areEqual(this.lastValue, value)) {
            this.lastValue = value;
            readIntent(getIntent());
        }
    }

    @Override
    public ViewGroup createContentView(Context context) {
        return (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.quantity_wheel_editor, (ViewGroup) null);
    }

    @Override
    public void initWheel(ViewGroup parent) {
        // Each call creates a new panel that carries only the order state; the callbacks and
        // binding are applied afterwards by reloadWithInfo.
        CashQtyPanel panel = new CashQtyPanel(parent);
        panel.setOrder(this.orderState);
        setWheelComponent(panel);
    }
}
