/*
 * A menu-like field editor: it shows the selected value in the host's text view, and its
 * openDialog builds a single-choice alert dialog that lists the host adapter's items and places it
 * against the anchor view. The DropDownHost supplies the adapter, text view, value formatting,
 * measuring and container. The editor only holds the selected value and writes its formatted text
 * back after each change. A pick arrives through onDialogButtonClicked, which stores the value and
 * calls the abstract onSelectionChanged only when old and new differ. The dialog width comes from
 * the widest item text and is recomputed whenever the dialog's layout or the drop-down mode
 * changes.
 */
package atws.shared.activity.orders;

import localization.ResourceStrings;

import common.OrderTypeUtil;

import app.resources.ColorIds2;
import resources.IntegerIds;
import app.resources.StringIds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.ExpandedTouchDelegate;
import atws.shared.util.LinksUtils2;
import atws.shared.util.ScreenMetrics;

import java.util.List;

/**
 *
 * Represents menu-like UI component.
 *
 */
public abstract class DropDownFieldEditor extends DialogAnchorController {

    /**
     * Sized from the drop-down text dimension in the constructor; computeDropDownWidth uses it to
     * measure item widths.
     */
    public final TextPaint textPaint = new TextPaint();

    /**
     * Either an adapter item or the placeholder built by selectPosition; it is null until
     * something sets it.
     */
    public Object selectedValue;

    /**
     * The same host that was handed to the superclass, kept with its DropDownHost type so the
     * drop-down calls need no cast.
     */
    public final DropDownHost host3;

    public DropDownFieldEditor(DropDownHost host) {
        super(host);
        host3 = host;
        textPaint.setTextSize(ResourceStrings.getDimension(IntegerIds.dropDownTextSize));
    }

    /**
     * Runs after the new value is already stored, and only when OrderTypeUtil.areEqual says the
     * old and new values differ.
     */
    public abstract void onSelectionChanged(Object oldValue, Object newValue);

    public void refreshHostText() {
        host3.refresh();
    }

    public void resetHost() {
        host3.reset();
    }

    /**
     * Opens the FAQ entry tagged mobile_order_types under the order-types title; no state is
     * recorded here.
     */
    public void markOrderTypesShown() {
        LinksUtils2.openFaqByTag("mobile_order_types", StringIds.orderTypes);
    }

    public void refreshHostView() {
        host3.invalidate();
    }

    /**
     * Does not check the value against the adapter and does not fire onSelectionChanged; it only
     * stores the value and redraws the text.
     */
    public void setSelectedValue(Object value) {
        selectedValue = value;
        updateText();
    }

    /**
     * A position outside 0 to count-1 falls back to a single-space placeholder, so the field shows
     * blank; for example, position 3 on a three-item adapter, or any position on an empty one.
     */
    public void selectPosition(int position) {
        ArrayAdapter adapter = getAdapter();
        if (position >= 0 && position < adapter.getCount()) {
            selectedValue = adapter.getItem(position);
        } else {
            selectedValue = host3.createPlaceholderItem(" ");
        }
        updateText();
    }

    /**
     * Does nothing while the host has no text view; otherwise it rebinds the click listener and
     * redraws the text.
     */
    public void refreshView() {
        TextView tv = host3.getTextView();
        if (tv != null) {
            bindClickListener(tv);
            updateText();
        }
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    /**
     * Tolerates a missing text view, so calls made before the view exists are no-ops.
     */
    public void updateText() {
        TextView tv = host3.getTextView();
        if (tv != null) {
            tv.setText(host3.formatValue(selectedValue));
        }
    }

    /**
     * Disabling hides the text view with GONE, so it takes no layout space, and removes its click
     * listener; enabling shows it and binds the listener again. The superclass is told last.
     */
    @Override
    public void setClickEnabled(boolean enabled) {
        View tv = host3.getTextView();
        if (tv != null) {
            tv.setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (!enabled) {
                tv.setOnClickListener(null);
            } else {
                bindClickListener(tv);
            }
        }
        super.setClickEnabled(enabled);
    }

    /**
     * The text view's touch area is grown to the anchor rect only when the superclass returned a
     * delegate and the host has both a text view and a non-null rect.
     */
    @Override
    public ExpandedTouchDelegate updateTouchDelegate() {
        ExpandedTouchDelegate delegate = super.updateTouchDelegate();
        if (delegate != null) {
            View view = host3.getTextView();
            if (view != null) {
                Rect rect = host3.getAnchorRect();
                if (rect != null) {
                    delegate.expandTouchArea(view, rect);
                }
            }
        }
        return delegate;
    }

    /**
     * which is used as an adapter position. The value is stored before the change callback, so
     * onSelectionChanged already sees getSelectedValue() equal to newValue. Bold or normal styling
     * follows isSelectable after every click, including one that leaves the value unchanged.
     */
    @Override
    public void onDialogButtonClicked(int which) {
        Object oldValue = getSelectedValue();
        Object newValue = getAdapter().getItem(which);
        setSelectedValue(newValue);
        if (!OrderTypeUtil.areEqual(oldValue, newValue)) {
            onSelectionChanged(oldValue, newValue);
        }
        BaseUIUtil.setBoldOrNormal(host3.getTextView(), host3.isSelectable());
    }

    /**
     * The window is positioned once right after the dialog is styled, and again on every layout
     * change of its decor view, each time with the width from computeDropDownWidth. A touch on the
     * decor view dismisses the dialog, and the listener returns false so the event is not marked
     * consumed.
     */
    @Override
    public void openDialog(Activity activity, View anchorView) {
        AlertDialog.Builder builder = BaseUIUtil.createAlertDialogBuilder(anchorView.getContext());
        builder.setCancelable(true);
        setupChoiceItems(builder);
        AlertDialog dlg7 = builder.create();
        dlg7.setCanceledOnTouchOutside(true);
        dlg7.show();

        ListView list = dlg7.getListView();
        list.setPadding(0, 0, 0, 0);
        list.setFadingEdgeLength(0);
        list.setDivider(null);

        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissDialog();
                return false;
            }
        };

        // The list's container gets a transparent background, so only the rows themselves show
        // colour.
        View containerView = (View) list.getParent();
        containerView.setBackgroundDrawable(new ColorDrawable(ResourceStrings.getColor(android.R.color.transparent)));

        Window dlgWindow = dlg7.getWindow();
        dlgWindow.getDecorView().setOnTouchListener(listener);

        dlgWindow.getDecorView().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onLayoutChanged(dlgWindow, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        BaseUIUtil.positionWindow(dlgWindow, getAnchorView(), computeDropDownWidth(), host3.getContainer(),
                OrderParamItemSpinner.WINDOW_OFFSET);

        showDialog(dlg7);
    }

    public ArrayAdapter getAdapter() {
        return host3.getAdapter();
    }

    public DropDownHost getHost() {
        return host3;
    }

    public String getHostTitle() {
        return host3.getTitle();
    }

    public Object getSelectedValue() {
        return selectedValue;
    }

    /**
     * Returns -1 when the selected value is not among the adapter items, for example the
     * placeholder from selectPosition, so no row is highlighted or checked.
     */
    public int getSelectedPosition() {
        return getAdapter().getPosition(selectedValue);
    }

    /**
     * Takes the widest item text, measured by the adapter itself when it is a DropDownAdapter and
     * by the host otherwise. It adds 20% plus four paddings, raises the result to
     * MIN_DROP_DOWN_WIDTH and finally caps it at the screen width. Example: a widest text of 200
     * with padding 10 gives 280; an empty adapter gives just the four paddings, lifted to the
     * minimum.
     */
    public int computeDropDownWidth() {
        ArrayAdapter adapter = getAdapter();
        float tw = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            tw = Math.max(tw, adapter instanceof DropDownAdapter ? ((DropDownAdapter) adapter).measureItemWidth(
                    textPaint, i) : host3.measureItem(textPaint, adapter.getItem(i)));
        }
        return Math.min(Math.max((int) (tw * 1.2 + ResourceStrings.getDimensionPixelSize(IntegerIds.dropDownPadding) * 4),
                OrderParamItemSpinner.MIN_DROP_DOWN_WIDTH), ScreenMetrics.getScreenWidth());
    }

    /**
     * Ignores all the bounds passed in and simply reruns the positioning, so the width always
     * reflects the adapter's current items.
     */
    public final void onLayoutChanged(Window dlgWindow, View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        BaseUIUtil.positionWindow(dlgWindow, getAnchorView(), computeDropDownWidth(), host3.getContainer(),
                OrderParamItemSpinner.WINDOW_OFFSET);
    }

    /**
     * Moves the window only while a dialog exists; otherwise only the host's mode changes.
     */
    public void setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        host3.setDropDownMode(mode);

        Dialog dlg = getDialog();
        if (dlg != null) {
            BaseUIUtil.positionWindow(dlg.getWindow(), getAnchorView(), computeDropDownWidth(), host3.getContainer(),
                    OrderParamItemSpinner.WINDOW_OFFSET);
        }
    }

    /**
     * Checks the row that holds the current value; a missing value gives -1, which leaves no row
     * checked.
     */
    public void setupChoiceItems(AlertDialog.Builder builder) {
        ArrayAdapter adapter = getAdapter();
        int selectedPosition = adapter.getPosition(selectedValue);
        builder.setSingleChoiceItems(adapter, selectedPosition, dismissListener);
    }

    /**
     * Everything the editor needs from its owner: the adapter and text view, formatting and
     * measuring of values, the anchor rect, the drop-down mode and the refresh hooks.
     */
    public interface DropDownHost extends DialogHost {

        String formatValue(Object value);

        Object createPlaceholderItem(String text);

        void reset();

        float measureItem(TextPaint pt, Object item);

        ArrayAdapter getAdapter();

        TextView getTextView();

        /** may return null */
        Rect getAnchorRect();

        void setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode);

        void invalidate();

        String getTitle();

        void refresh();

        boolean isSelectable();
    }

    /**
     * Row text, row type and measured width all come from the host's formatValue, so the list, the
     * computed dialog width and the field text agree.
     */
    public static class DropDownAdapter extends ArrayAdapter {

        public final DropDownFieldEditor editor;
        public final LayoutInflater inflater;

        public DropDownAdapter(Context context, int resource, List objects, DropDownFieldEditor editor_) {
            this(context, resource, 0, objects, editor_);
        }

        public DropDownAdapter(Context context, int resource, int textViewResourceId, List objects,
                DropDownFieldEditor editor_) {
            super(context, resource, textViewResourceId, objects);
            editor = editor_;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Rows whose type is not NORMAL report empty text, so they measure 0 wide and never set
         * the dialog width.
         */
        public String getItemText(int position) {
            if (getItemViewType(position) == DropDownRowType.NORMAL.id()) {
                return editor.host3.formatValue(getItem(position));
            }
            return "";
        }

        public float measureItemWidth(TextPaint pt, int position) {
            return pt.measureText(getItemText(position));
        }

        public LayoutInflater getInflater() {
            return inflater;
        }

        /**
         * Rows other than the selected one are reset to transparent only when makeTransparent is
         * true; otherwise a reused row view keeps whatever background it had before.
         */
        public void highlightRow(int position, View view, boolean makeTransparent) {
            if (position == editor.getSelectedPosition()) {
                view.setBackgroundColor(ResourceStrings.getColor(ColorIds2.selectedRowBackground));
            } else if (makeTransparent) {
                view.setBackgroundColor(ResourceStrings.getColor(android.R.color.transparent));
            }
        }

        public DropDownFieldEditor getEditor() {
            return editor;
        }

        /**
         * The type is looked up from the formatted text, so view reuse keeps rows of different
         * DropDownRowType apart; getViewTypeCount reports one type per enum constant to match.
         */
        @Override
        public int getItemViewType(int position) {
            String text = editor.host3.formatValue(getItem(position));
            DropDownRowType type = DropDownRowType.getByDisplayName(text);
            return type.id();
        }

        /**
         * Replaces the text that ArrayAdapter bound from the item with the host's formatting, but
         * only when the row view is a TextView.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            String text = editor.host3.formatValue(getItem(position));
            View result = super.getView(position, view, parent);
            if (result instanceof TextView) {
                TextView tv = (TextView) result;
                tv.setText(text);
            }
            highlightRow(position, result, true);
            return result;
        }

        @Override
        public int getViewTypeCount() {
            return DropDownRowType.values().length;
        }
    }

}
