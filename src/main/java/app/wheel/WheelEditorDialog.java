/*
 * Base of the wheel dialogs that report a Double. It keeps the value listener and the wheel
 * component that initWheel sets during the base constructor, then reads the intent. onApply runs
 * initWheelData and hands the component's value to the listener. show refreshes the wheel's items
 * 200 ms after showing.
 */
package app.wheel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import atws.shared.ui.component.EditablePanel;
import atws.shared.ui.component.WheelValueComponent;

/**
 * Base class for all wheel dialogs.
 */
public abstract class WheelEditorDialog extends BaseWheelDialog {

    public interface OnWheelValueListener {
        void onValueSet(DialogInterface dialog, Double value);
    }

    public WheelEditorDialog(Context context, Intent intent, OnWheelValueListener listener) {
        super(context, intent);
        // Set before readIntent, but after the base constructor has already run the content hooks.
        valueListener = listener;

        readIntent(intent);
    }

    @Override
    public EditablePanel getEditorComponent() {
        return wheelComponent;
    }

    public void setWheelComponent(WheelValueComponent wc) {
        wheelComponent = wc;
    }

    public abstract void initWheelData();

    public abstract void readIntent(Intent intent);

    @Override
    public void onApply() {
        initWheelData();
        if (wheelComponent != null) {
            Double value = (Double) getEditorComponent().getValue();
            valueListener.onValueSet(this, value);
        }
    }

    @Override
    public void show() {
        super.show();

        handler.postDelayed(refreshRunnable, 200L);
    }

    public final OnWheelValueListener valueListener;

    /**
     * Created without a looper argument, so it posts to the thread that builds the dialog.
     */
    public final Handler handler = new Handler();
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (wheelComponent != null) {
                wheelComponent.refreshItems();
            }
        }
    };

    // assigned while the base constructor runs, so it has no initializer
    public WheelValueComponent wheelComponent;
}
