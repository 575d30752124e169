/*
 * An editor item backed by a list of alert conditions, with labels from AlertInfo.conditionLabel.
 * Subclasses store and return that list through setItems and getItems. Parsing and the raw value
 * both return null, so the value is never read back from text. Applying a value only forwards it
 * to onItemSelected, which does nothing unless overridden.
 */
package atws.shared.activity.alerts;

import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamItem;

import app.alert.AlertInfo;

import java.util.ArrayList;
import java.util.List;

import utils.PipeVector;

public abstract class AlertItemAdapter extends OrderParamItem {
    public AlertItemAdapter(OrderEditorParams editorParams) {
        super(editorParams);
    }

    /**
     * A null source gives an empty list. Each element is cast to AlertInfo.Condition, so any other
     * element type throws ClassCastException.
     */
    public static ArrayList<AlertParcelable> wrapItems(final PipeVector source) {
        final ArrayList<AlertParcelable> result = new ArrayList<>();
        if (source != null) {
            for (final Object entity : source) {
                result.add(new AlertParcelable(
                (AlertInfo.Condition) entity));
            }
        }
        return result;
    }

    public abstract void setItems(List<AlertParcelable> list);

    public abstract PipeVector getItems();

    @Override
    public AlertParcelable parseValue(String str) {
        return null;
    }

    public String getItemText(AlertParcelable parcelableObject) {
        final AlertInfo.Condition condition = parcelableObject.getAlertData();
        return AlertInfo.conditionLabel(condition);
    }

    @Override
    public AlertParcelable getRawValue() {
        return null;
    }

    public void onItemSelected(AlertParcelable parcelableObject) {
    }

    @Override
    public String formatValue(Object value) {
        return getItemText((AlertParcelable) value);
    }

    public abstract void reloadSelection();

    @Override
    public void applyValue(Object value) {
        AlertParcelable parcelableObject = (AlertParcelable) value;
        onItemSelected(parcelableObject);
    }
}
