/*
 * Watches an order field's text and, only while enabled, parses each change through its binder and
 * pushes the result with updateValue. It then reports the change's source to the binder's touch
 * tracker. OrderFieldHolder disables it around value changes made in code and tags it before
 * spinner repeats.
 */
package app.orders.ui;

import atws.shared.activity.orders.OrderTouchHandler;
import atws.shared.ui.AbstractTextWatcher;

import control.OrderEntryTelemetryManager;

/**
 * TextWatcher for order editor.
 */
public class OrderTextWatcher extends AbstractTextWatcher {
    
    /**
     * Starts disabled, so text set before the first enable() is not parsed.
     */
    public boolean enabled = false;
    public OrderEntryTelemetryManager.TouchedBy touchedBy = OrderEntryTelemetryManager.TouchedBy.Default;
    public final OrderEntryFieldBinder editor;
    
    public OrderTextWatcher(OrderEntryFieldBinder editor) {
        this.editor = editor;
    }
    
    public void enable() {
        enabled = true;
    }
    
    public void disable() {
        enabled = false;
    }

    public void setTouchedBy(OrderEntryTelemetryManager.TouchedBy handler) {
        touchedBy = handler;
    }
    
    @Override
    public void onTextChanged(CharSequence chSeq, int start, int before, int count) {
        if (enabled) {
            Object value = editor.parseValue(chSeq.toString());
            editor.updateValue(value);
            
            // send telemetry statistics
            OrderTouchHandler touchTracker = editor.getTouchTracker();
            // Changes from the default source are not reported. touchedBy is never reset after
            // reporting, so later changes keep the last tag.
            if (touchedBy != OrderEntryTelemetryManager.TouchedBy.Default && touchTracker != null) {
                touchTracker.onTouched(touchedBy);
            }
        }
    }
}
