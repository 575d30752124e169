/*
 * Order parameter backed by an Android Spinner whose selected item is the value, unless an
 * override value applies. initBinding creates the adapter from a copy of the model list and
 * reports each new selection to the listener. reloadItems replaces the list and keeps the previous
 * selection when its formatted text still matches. The model list items, the adapter contents and
 * selectedValue are kept apart: setValue adds to items, applyValue moves the spinner only to
 * values already in the adapter, and selectedValue records the last applied or reported choice.
 * The static accessors give the anonymous classes access to these fields.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import utils.AppLog;

/**
 * Order parameter shown as an Android spinner.
 */
public abstract class SpinnerOrderParam extends OrderParamItem {

    /**
     * Created in initBinding and null before it, so applyValue, onReset and reloadItems need
     * binding done first.
     */
    public ArrayAdapter adapter;
    /**
     * Last value applied or reported; onItemSelected compares against it to skip repeated
     * selections.
     */
    public Object selectedValue;
    /**
     * Model list; it can differ from the adapter's contents because the adapter holds its own
     * copy.
     */
    public List items;

    public SpinnerOrderParam(Activity activity, ArrayList items, View rootView, int id, int labelId, OrderParamItem.OrderParamListener listener) {
        super(new OrderEditorParams().setActivity(activity).setView(rootView).setFirstIndex(id).setSecondIndex(labelId).setListener(listener).setItems(items));
    }

    /**
     * Subclasses supply the adapter; initBinding passes it a copy of the items.
     */
    public abstract ItemAdapter createAdapter(Activity activity, List items);

    public List getModelItems() {
        return items;
    }

    public List getItems() {
        return getModelItems();
    }

    // set data source model (list of items here)
    public void setModelItems(List value) {
        // A null list is ignored, and the previous model is kept.
        if (value != null) {
            items = value;
        }
    }

    @Override
    public Object getRawValue() {
        return getValue();
    }

    public final Spinner getSpinnerView() {
        return (Spinner) getRootView();
    }

    @Override
    public Object getValue() {
        // An override value wins over whatever the spinner shows.
        if (isOverridden()) {
            return getOverrideValue();
        }

        Object selectedValue = getSpinnerView().getSelectedItem();
        // A String entry means raw text reached the spinner; it is converted with parseValue and
        // logged as an error.
        if (selectedValue instanceof String) {
            selectedValue = parseValue((String) selectedValue);
            AppLog.logError(String.format("OrderParamItemSpinner.getValue: spinner contains String type value '%s'",
                    selectedValue));
        }
        return selectedValue;
    }

    /**
     * Replaces the spinner items, keeping the previous selection if it is still present.
     *
     * @param value new items
     */
    public void reloadItems(final List value) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setModelItems(value);

                // Captured before clear() empties the list the spinner selects from.
                final Object prevSelectedValue = getSpinner(SpinnerOrderParam.this).getSelectedItem();
                // Notifications are off while refilling; the single notifyDataSetChanged at the
                // end refreshes the view once.
                getAdapter(SpinnerOrderParam.this).setNotifyOnChange(false);
                getAdapter(SpinnerOrderParam.this).clear();
                if (getItemList(SpinnerOrderParam.this) != null && !getItemList(SpinnerOrderParam.this).isEmpty()) {
                    boolean isPreviousSelectedValueFound = false;
                    Object matchedItem = null;

                    for (Object item : getItemList(SpinnerOrderParam.this)) {
                        String strValue = formatValue(item);
                        getAdapter(SpinnerOrderParam.this).add(item);
                        // An item matches when its formatted text equals the previous selection as
                        // a String or equals that selection's formatted text; only the first match
                        // is kept.
                        if (!isPreviousSelectedValueFound && prevSelectedValue != null
                                && (strValue.equals(prevSelectedValue) || strValue.equals(formatValue(prevSelectedValue)))) {
                            updateText(item);
                            matchedItem = item;
                            isPreviousSelectedValueFound = true;
                        }
                    }
                    // With no match the first item is selected, and with an empty adapter nothing
                    // is. If the new list is null or empty, this whole block is skipped, so the
                    // adapter stays empty and selectedValue is left as it was.
                    if (isPreviousSelectedValueFound && prevSelectedValue != null) {
                        setSelectedValue(SpinnerOrderParam.this, matchedItem);
                        updateText(getSelectedValue(SpinnerOrderParam.this));
                        getSpinner(SpinnerOrderParam.this).setSelection(getAdapter(SpinnerOrderParam.this).getPosition(getSelectedValue(SpinnerOrderParam.this)));
                    } else if (getAdapter(SpinnerOrderParam.this).getCount() > 0) {
                        setSelectedValue(SpinnerOrderParam.this, getAdapter(SpinnerOrderParam.this).getItem(0));
                        updateText(getSelectedValue(SpinnerOrderParam.this));
                        getSpinner(SpinnerOrderParam.this).setSelection(0);
                    } else {
                        setSelectedValue(SpinnerOrderParam.this, null);
                    }
                }

                // The spinner is editable only when there are at least two choices.
                setEditable(getAdapter(SpinnerOrderParam.this).getCount() > 1);
                getAdapter(SpinnerOrderParam.this).notifyDataSetChanged();
            }
        };
        // The runnable runs at once on the calling thread; it is not posted.
        runnable.run();
    }

    @Override
    public void onReset() {
        super.onReset();
        // The adapter is told to redraw after the base reset, so getView shows the current value
        // again.
        adapter.notifyDataSetChanged();
    }

    public boolean containsItem(Object value) {
        return items.contains(value);
    }

    /**
     * Select item if it already in the list or just leave intact if it does not exist.
     */
    @Override
    public void applyValue(Object value) {
        int currentPos = getSpinnerView().getSelectedItemPosition();
        // selectedValue is updated even when the value is not in the adapter, in which case the
        // spinner stays where it is.
        selectedValue = value;
        int newPos = value == null ? -1 : adapter.getPosition(value);
        // The spinner moves only when the item is found at a different position.
        if (newPos >= 0 && newPos != currentPos) {
            getSpinnerView().setSelection(newPos);
        }
    }

    @Override
    public void setValue(Object value) {
        // Makes sure items holds the value, appending it when missing, before the base stores it;
        // the adapter is not changed here.
        if (items == null) {
            items = new ArrayList<>();
        }
        if (value != null && !containsItem(value)) {
            items.add(value);
        }
        super.setValue(value);
    }

    @Override
    public void initBinding(Activity activity, List items) {
        super.initBinding(activity, items);

        this.items = items;
        // The adapter gets its own copy, so later changes to items show in the spinner only
        // through reloadItems.
        adapter = createAdapter(activity, new ArrayList(items));
        getSpinnerView().setAdapter(adapter);
        getSpinnerView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id1) {
                final Object item = parent.getItemAtPosition(position);
                if (getTextView() != null) {
                    getTextView().setText(formatValue(item));
                }
                // only a selection that differs from the previous one is reported
                if (getSelectedValue(SpinnerOrderParam.this) == null || !getSelectedValue(SpinnerOrderParam.this).equals(item)) {
                    Object oldValue = getSelectedValue(SpinnerOrderParam.this);
                    setSelectedValue(SpinnerOrderParam.this, item);
                    // A detailed listener also receives the previous value; any other listener
                    // gets only the new item.
                    OrderParamListener listener = getListener();
                    if (listener instanceof OrderParamDetailedListener) {
                        ((OrderParamDetailedListener) listener).onChangeDetailed(SpinnerOrderParam.this, item, oldValue);
                    } else {
                        listener.onChange(SpinnerOrderParam.this, item);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    public static ArrayAdapter getAdapter(SpinnerOrderParam instance) {
        return instance.adapter;
    }

    public static List getItemList(SpinnerOrderParam instance) {
        return instance.items;
    }

    public static Object getSelectedValue(SpinnerOrderParam instance) {
        return instance.selectedValue;
    }

    public static void setSelectedValue(SpinnerOrderParam instance, Object value) {
        instance.selectedValue = value;
    }

    public static Spinner getSpinner(SpinnerOrderParam instance) {
        return instance.getSpinnerView();
    }

    /**
     * Adapter that always shows the text of the current value.
     */
    public abstract class ItemAdapter extends ArrayAdapter {

        /**
         * A textViewId of 0 selects the default SPINNER_TEXT view.
         */
        public ItemAdapter(Context context, int layoutId, int textViewId, List item) {
            super(context, layoutId, textViewId == 0 ? ViewIds.SPINNER_TEXT : textViewId, item);
            setDropDownViewResource(LayoutIds.SPINNER_DROPDOWN_ITEM);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resource = super.getView(position, convertView, parent);
            if (resource instanceof TextView) {
                TextView tv = (TextView) resource;
                // Each position renders the parameter's current value rather than its own row
                // item, in italics while a change is pending.
                tv.setTypeface(tv.getTypeface(), hasPendingChange() ? Typeface.ITALIC : Typeface.NORMAL);
                Object value = getValue();
                tv.setText(formatValue(value));
            }
            return resource;
        }
    }
}
