/*
 * Declares the decimal value listener that the price field uses and otherwise passes every
 * constructor argument to the anchored default wheel dialog, leaving the wheel itself to
 * subclasses.
 */
package app.wheel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A wheel dialog with a listener of decimal numbers.
 */
public abstract class DecimalWheelDialog extends DefaultWheelDialog {
    public interface DecimalValueListener {
        void onValueSet(DialogInterface dlg, Double price);
    }

    public DecimalWheelDialog(Activity activity, Intent intent, WheelEditorDialog.OnWheelValueListener listener,
                              ViewGroup container, View anchor)
    {
        super(activity, intent, listener, container, anchor);
    }
}
