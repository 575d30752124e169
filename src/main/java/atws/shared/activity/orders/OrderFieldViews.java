/*
 * Binds one order parameter row: it finds the value, label and action views by the ids in
 * OrderEditorParams, where Integer.MAX_VALUE means no view. It wraps the row's order_field_label
 * text so a click opens an error dialog, and finds the focus view as an ancestor whose id is the
 * item's max range. Binding happens in stages: prepare creates the DialogAnchorController through
 * createAnchorController and createHelper, then applies padding, and later bindViews runs onCreate
 * and the helper's own bindViews. FieldDialogHost answers the controller's questions from these
 * views and passes clearSelection to onClearSelection, which subclasses override along with
 * createHelper, onCreate and onShow.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.AppType;

import java.util.List;

import resources.StringResources;

import app.resources.ColorIds;
import app.resources.ColorIds2;
import app.resources.StringIds;
import app.resources.ViewIds;

import utils.CommonUtils2;

/**
 * Binds the value, label and action views of an order parameter row.
 */
public class OrderFieldViews {
    public final Activity activity;
    public final View actionView;
    public final View rootView;
    public final TextView labelView;
    public final View valueView;
    public final View focusView;
    public final Integer defaultTextColor;
    /**
     * Built from the params value together with orderBase.acceptsInput(). It decides whether
     * applyPadding changes the root's padding.
     */
    public final boolean hasTextHook;
    public final OrderParamItem orderBase;
    public final FieldTextView textViewWrapper;
    /**
     * Null until prepare or initHelper runs. dismiss uses it without a check, so it must be set
     * first.
     */
    public DialogAnchorController helper;

    public OrderFieldViews(OrderParamItem orderBase, OrderEditorParams editorParams) {
        this.orderBase = orderBase;
        // orderBase is already queried here (acceptsInput, and getMaxRange below) while the
        // binding is being built.
        this.hasTextHook = CommonUtils2.valueOrDefaultBoolean(editorParams.getValue(), orderBase.acceptsInput());
        this.activity = editorParams.getActivity();
        this.rootView = editorParams.getView();

        valueView = (editorParams.getFirstIndex() == Integer.MAX_VALUE) ? null : rootView.findViewById(editorParams.getFirstIndex());
        // Kept before any recolouring so that setValueColor(false) can restore it. It is 0 when
        // the value view is not a TextView.
        defaultTextColor = (valueView instanceof TextView) ? ((TextView) valueView).getCurrentTextColor() : 0;
        if (valueView != null) {
            BaseUIUtil.setContentDescriptionRes(valueView, StringIds.edit_content_description, "EDIT");
        }

        this.labelView = (editorParams.getSecondIndex() == Integer.MAX_VALUE) ? null : (TextView) rootView.findViewById(editorParams.getSecondIndex());
        this.actionView = (editorParams.getThirdIndex() == Integer.MAX_VALUE) ? null : rootView.findViewById(editorParams.getThirdIndex());

        // Looked up by a fixed id, apart from the label view given by the second index.
        TextView textView = (TextView) rootView.findViewById(ViewIds.order_field_label);
        this.textViewWrapper = (textView != null) ? createTextWrapper(textView) : null;

        if (this.textViewWrapper != null) {
            // A click shows the item's current help text in the error dialog.
            textViewWrapper.setClickListener(v -> showErrorDialog(orderBase, v));
        }

        int maxRange = orderBase.getMaxRange();
        // The search starts at the root view and looks for an ancestor whose id equals maxRange;
        // no focus view is set when maxRange is Integer.MAX_VALUE.
        focusView = (maxRange == Integer.MAX_VALUE) ? null : BaseUIUtil.findAncestorViewById(getContainerView(), maxRange);
    }

    public DialogAnchorController createHelper() {
        FieldDialogHost hostCallbacks = new FieldDialogHost(this);
        // Default controller whose dialog methods do nothing; subclasses supply a working one.
        return new DialogAnchorController(hostCallbacks) {
            @Override
            public void onDialogButtonClicked(int whichClicked) {
            }

            @Override
            public void openDialog(Activity activity, View atView) {
            }
        };
    }

    public void setRootVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(rootView, visible);
    }

    public FieldTextView createTextWrapper(TextView textView) {
        return new FieldTextView(textView);
    }

    public void setBackgroundState(boolean active, View view) {
        // Active rows take a colour from the app's resources. Inactive rows take the theme's row
        // background for this view.
        view.setBackgroundColor(active ? StringResources.getColor(ColorIds2.active_background) : BaseUIUtil.getThemeColorForView(
                view, ColorIds.row_background));
    }

    public void setValueEnabled(boolean enabled) {
        if (valueView != null) {
            valueView.setEnabled(enabled);
        }
    }

    public void setLabelText(String string) {
        if (labelView != null) {
            labelView.setText(string);
        }
    }

    public boolean isOrderBaseEditable() {
        return orderBase.m_checkRules();
    }

    public void onDetach() {

    }

    public void applyPadding() {
        if (hasTextHook) {
            // Start padding becomes getPaddingStart(), end padding becomes 0, and top and bottom
            // are kept; this happens only when hasTextHook is true.
            rootView.setPaddingRelative(getPaddingStart(), rootView.getPaddingTop(), 0, rootView.getPaddingBottom());
        }
    }

    public int getPaddingStart() {
        return orderBase.getTitleResId();
    }

    public void setValueColor(boolean colored) {
        if (valueView instanceof TextView) {
            if (colored) {
                ((TextView) valueView).setTextColor(BaseUIUtil.getThemeColor(valueView.getContext(), ColorIds.value_highlight_text));
            } else {
                ((TextView) valueView).setTextColor(defaultTextColor);
            }
        }
    }

    public void applySelection(boolean active) {
        if (rootView != null && textViewWrapper != null) {
            // The label style follows orderBase.checkAllowed(active), while the background follows
            // active itself.
            boolean checked = orderBase.checkAllowed(active);

            textViewWrapper.applyStyle(checked);
            setBackgroundState(active, rootView);
        }
    }

    public class FieldTextView {
        public final TextView textView;

        public FieldTextView(TextView valueTextView) {
            textView = valueTextView;
        }

        public void setClickListenerIfEnabled(View.OnClickListener listener) {
            // The listener is attached only when orderBase.m_checkRules() is false; clickable then
            // means a listener is set.
            if (!orderBase.m_checkRules()) {
                textView.setOnClickListener(listener);
                textView.setClickable(listener != null);
            }
        }

        public void setClickListener(View.OnClickListener listener) {
            textView.setOnClickListener(listener);
        }

        public void applyStyle(boolean active) {
            Typeface face = textView.getTypeface();
            int currentStyle = face == null ? Typeface.NORMAL : face.getStyle();

            int style = active ? Typeface.BOLD_ITALIC : Typeface.NORMAL;

            // Going from bold italic back to normal needs the face rebuilt in the normal style
            // first, because setTypeface with style NORMAL keeps a face that is itself bold
            // italic.
            if (currentStyle == Typeface.BOLD_ITALIC && style == Typeface.NORMAL) {
                face = Typeface.create(face, style);
            }

            textView.setTypeface(face, style);
            // The active text colour is also turned off when the app type check on this line is
            // true.
            applyTextColor(textView, active && !AppType.hsbc());
        }

        public void setSelectedState(boolean selected) {
            textView.setSelected(selected);
        }

        public void applyTextColor(TextView textView, boolean active) {
            textView.setTextColor(BaseUIUtil.getThemeColor(textView.getContext(), active ? ColorIds.active_text : ColorIds.inactive_text));
        }

        /** Colours the text as the focused field or not. */
        public void setTextColorByFocus(TextView textView, boolean isFocused) {
            applyTextColor(textView, isFocused);
        }

        public void updatePadding() {
            // Vertical padding is the item's default hint while it is locked, and 0 otherwise;
            // horizontal padding is kept.
            int padding = orderBase.isLocked() ? orderBase.getDefaultHint() : 0;
            textView.setPadding(textView.getPaddingLeft(), padding, textView.getPaddingRight(), padding);
        }

        public void setTextResource(int textResId) {
            textView.setText(textResId);
        }

        public void setTextValue(CharSequence value) {
            textView.setText(value);
        }

        public void setSelected(boolean selected) {
            setSelectedState(selected);
        }

        public void setLabel(String label) {
            setTextValue(label);
        }

        public void setDisplayText(CharSequence text) {
            setTextValue(text);
        }

        public CharSequence getLabel() {
            return getText();
        }

        public CharSequence getText() {
            return textView.getText();
        }

        public void setTitle(int textResId) {
            setTextResource(textResId);
        }

        public void setText(CharSequence text) {
            setTextValue(text);
        }

        public void setHint(CharSequence hint) {
            textView.setHint(hint);
        }
    }

    public void updateState(boolean editable, boolean hasValue) {
        if (valueView != null) {
            // Example: editable with a label view hides the value and shows the label. Editable
            // without one keeps the value shown. Not editable shows the value and hides the label.
            BaseUIUtil.setVisibleOrGone(valueView, !editable || labelView == null);
        }

        if (labelView != null) {
            BaseUIUtil.setVisibleOrGone(labelView, editable);
        }

        if (textViewWrapper != null && hasValue) {
            textViewWrapper.updatePadding();
        }
    }

    public View getContainerView() {
        return rootView;
    }

    public View container() {
        return getContainerView();
    }

    public View getValueView() {
        return valueView;
    }

    public View valueView() {
        return valueView;
    }

    public View getActionView() {
        return actionView;
    }

    public TextView getLabelView() {
        return labelView;
    }

    public OrderParamItem getOrderBase() {
        return orderBase;
    }

    /** The field shows its value read-only. */
    public boolean isReadOnly() {
        return orderBase.isReadOnly();
    }

    public void onCreate() {
    }

    public void onShow(Activity activity, List errorMessages) {
    }

    public void onClearSelection() {
    }

    public final void showErrorDialog(OrderParamItem orderParamItem, View view) {
        // Nothing is shown while the item is pending. Otherwise the help text goes to the
        // activity's dialog 124 under "ERROR_MESSAGE".
        if (!getOrderBase().isPending()) {
            Bundle args = new Bundle();
            args.putString("ERROR_MESSAGE", orderParamItem.getHelpText());
            activity.showDialog(124, args);
        }
    }

    /**
     * Default host: the anchor is the action view, and the container is the root only when the
     * root is a ViewGroup. It reports itself not visible, gives no touch bounds, and ignores close
     * and attach.
     */
    public static class FieldDialogHost implements DialogAnchorController.DialogHost {
        public final OrderFieldViews fieldViews;

        public FieldDialogHost(OrderFieldViews fields) {
            fieldViews = fields;
        }

        @Override
        public Activity getActivity10() {
            return fieldViews.activity;
        }

        @Override
        public View getAnchor() {
            return fieldViews.actionView;
        }

        @Override
        public View getSelectableView() {
            return fieldViews.getContainerView();
        }

        @Override
        public ViewGroup getContainer() {
            View container = fieldViews.getContainerView();
            return container instanceof ViewGroup ? (ViewGroup) container : null;
        }

        @Override
        public void onCloseRequested() {
        }

        @Override
        public void attachDialog(Dialog dialog) {
        }

        @Override
        public Rect getTouchBounds() {
            return null;
        }

        @Override
        public void clearSelection() {
            fieldViews.onClearSelection();
        }

        @Override
        public boolean isVisible() {
            return false;
        }
    }

    public DialogAnchorController getHelperInstance() {
        return helper;
    }

    public void requestFocusOnFocusView() {
        if (focusView != null) {
            focusView.requestFocus();
        }
    }

    public void initHelper() {
        // Padding is applied only after the controller exists.
        helper = createAnchorController();
        applyPadding();
    }

    /** First step of binding: creates the dialog helper. */
    public void prepare() {
        initHelper();
    }

    /** Second step of binding, once the helper exists: the views and the helper's anchor. */
    public void bindViews() {
        onCreate();
        if (helper != null) {
            helper.bindViews();
        }
    }

    /** The dialog anchor of the field; the default one is {@link #createHelper()}. */
    public DialogAnchorController createAnchorController() {
        return createHelper();
    }

    public DialogAnchorController getAnchorController() {
        return helper;
    }

    public OrderFieldViews getBinding() {
        return this;
    }

    public View getRootView() {
        return rootView;
    }

    /** The view that holds the field's views. */
    public View getHostView() {
        return rootView;
    }

    /** The field's row, the content the field's views are found in. */
    public View getContentView() {
        return rootView;
    }

    /** The value view when it is an edit text, else null. */
    public EditText getEditView() {
        return valueView instanceof EditText ? (EditText) valueView : null;
    }

    /** Shows the field as the active (selected) one or not. */
    public void setFieldActive(boolean active) {
        applySelection(active);
    }

    public View getFocusView() {
        return focusView;
    }

    public FieldTextView getTextWrapper() {
        return textViewWrapper;
    }

    public void dismiss() {
        // Needs helper to be set, so prepare must have run.
        helper.dismissDialog();
    }
}
