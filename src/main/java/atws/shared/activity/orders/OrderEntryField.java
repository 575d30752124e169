/*
 * An abstract order-entry row that pairs an edit text with an optional row view, two optional side
 * views and a focus helper made by the inner FieldHelper binding. The constructor finds each view
 * by id, strips the edit text's own styling, prepares the helper, hides the root view and installs
 * the helper's listeners. FieldCallbacks answers the helper's questions and routes its text reads,
 * writes and close requests back into the field. A value moves from the typed text through
 * parseValue into getValue2, and back out through formatValue2, with an invalid value shown as a
 * single space. Highlighting recolours the row's ripple and repeats a press/release cycle on the
 * row until highlighting is turned off.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.ui.component.EnhancedEditText;
import atws.shared.util.BaseUIUtil;

import java.lang.reflect.Field;
import java.util.List;

import app.logging.StringUtils;

import orders.OrderPresets;
import orders.OrderRulesResponse;

import app.resources.ColorIds;

public abstract class OrderEntryField extends OrderParamItem {
    /**
     * Read by releaseRunnable after each release, so clearing this flag ends the press/release
     * cycle at the next release.
     */
    public boolean highlighted = false;
    public final OrderEntryDataHolder dataHolder;
    public final View rowView;
    public final EditText editText;
    public final View secondaryView;
    public final View tertiaryView;

    /**
     * One shared rect, 20 units past the origin on each side, handed out by
     * FieldCallbacks.getTouchBounds; any change to it reaches every field.
     */
    public static final Rect TOUCH_BOUNDS = new Rect(-20, -20, 20, 20);
    public OrderTouchHandler listener2;
    /**
     * Set when field initializers run, after the super constructor has built the binding; the cast
     * holds because FieldHelper.createHelper returns an EditTextFocusBase.
     */
    public EditTextFocusBase helper = (EditTextFocusBase) getBinding().getHelperInstance();
    /**
     * The ripple's own colour, read by reflection the first time the field is highlighted and put
     * back when highlighting ends.
     */
    public ColorStateList rippleColor;
    /**
     * Shows the row pressed and queues the release 1000 ms later; with releaseRunnable this gives
     * 1 s pressed, then 0.5 s released, over and over while highlighted.
     */
    public Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
            rowView.setPressed(true);
            rowView.postOnAnimationDelayed(releaseRunnable, 1000L);
        }
    };
    public Runnable releaseRunnable = new Runnable() {
        @Override
        public void run() {
            rowView.setPressed(false);
            if (highlighted) {
                rowView.postOnAnimationDelayed(pressRunnable, 500L);
            }
        }
    };

    /**
     * Each view id is tested with StringUtils.isUnset and an unset id leaves that view null;
     * labelId and orderTextId go to the binding as its first and second index.
     */
    public OrderEntryField(
            OrderEntryDataHolder dataHolder,
            Activity activity,
            List items,
            View atView,
            int labelId,
            int orderTextId,
            int rowId,
            int textId,
            int imageId,
            int imageId2,
            OrderParamItem.OrderParamListener listener) {

        super(new OrderEditorParams()
                .setActivity(activity)
                .setItems(items)
                .setView(atView)
                .setFirstIndex(labelId)
                .setSecondIndex(orderTextId)
                .setListener(listener));

        this.dataHolder = dataHolder;

        rowView = StringUtils.isUnset(rowId) ? null : atView.findViewById(rowId);

        editText = StringUtils.isUnset(textId) ? null : atView.findViewById(textId);

        secondaryView = StringUtils.isUnset(imageId) ? null : atView.findViewById(imageId);
        tertiaryView = StringUtils.isUnset(imageId2) ? null : atView.findViewById(imageId2);

        // The edit text is used here with no null check, so textId must resolve to an EditText
        // inside atView.
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editText.setBackgroundDrawable(null);
        editText.setPadding(0, 0, 0, 0);

        // The helper is prepared before the root view is hidden, and its listeners are installed
        // only after that.
        helper.prepare();
        if (this.rowView != null) {
            hideRowView();
        }

        helper.installListeners();
        // On back press, focus handling is switched off first, so moving focus to getPrimaryView
        // (the binding's focus view) is not handled as an edit.
        if (this.editText instanceof EnhancedEditText) {
            ((EnhancedEditText) this.editText).setBackPressedAction(new Runnable() {
                @Override
                public void run() {
                    helper.disableFocusHandling();
                    getPrimaryView().requestFocus();
                }
            });
        }
    }

    /**
     * Binding whose helper is an EditTextFocusBase wired to FieldCallbacks; a cleared selection is
     * passed on to onFieldTapped.
     */
    public class FieldHelper extends OrderFieldViews {
        public FieldHelper(OrderEntryField orderBase, OrderEditorParams editorParams) {
            super(orderBase, editorParams);
        }

        @Override
        public DialogAnchorController createHelper() {
            FieldCallbacks callbacks = new FieldCallbacks(this);
            return new EditTextFocusBase(callbacks) {
                @Override
                public void onEditDone(boolean dismissByBackButton) {
                    requestFocusOnFocusView();

                    if (!isValidValue(getRawValue())) {
                        if (clearValue()) {
                            super.onEditDone(dismissByBackButton);
                        }
                    } else
                        super.onEditDone(dismissByBackButton);
                    if (listener2 != null) {
                        listener2.onSpinnerTapped();
                    }
                }

                @Override
                public void onEditTextReady(Activity textActivity, View view) {
                    requestFocusOnFocusView();
                    openEditor(textActivity, view);

                    if (listener2 != null) {
                        listener2.onSpinnerTouched();
                    }
                }
            };
        }

        @Override
        public void onClearSelection() {
            OrderEntryField.this.onFieldTapped();
        }
    }

    @Override
    public OrderFieldViews createBinding(OrderEditorParams editorParams) {
        return new FieldHelper(this, editorParams);
    }

    /**
     * Host that answers the helper from this field: the anchor is rowView, the two edit views are
     * the side views, and the secondary view is the focus view.
     */
    public class FieldCallbacks extends OrderFieldViews.FieldDialogHost implements EditTextFocusBase.EditTextHost {
        public FieldCallbacks(OrderFieldViews fields) {
            super(fields);
        }

        @Override
        public EditText getEditText() {
            return editText;
        }

        @Override
        public View getAnchor() {
            return rowView;
        }

        @Override
        public View getPrimaryEditView() {
            return secondaryView;
        }

        @Override
        public View getSecondaryEditView() {
            return tertiaryView;
        }

        @Override
        public void onCloseRequested() {
            unhighlight();
        }

        @Override
        public View getSecondaryView() {
            return getPrimaryView();
        }

        @Override
        public void onEditFinished() {
            refreshText();
        }

        @Override
        public Rect getTouchBounds() {
            return TOUCH_BOUNDS;
        }

        @Override
        public String getFormattedValue() {
            // Formats the stored value, not the text now in the edit text.
            return formatValue(getValue2());
        }

        @Override
        public void setOrderText(String value) {
            setDisplayValue(value);
        }

        @Override
        public void setFocusFlag(boolean focus) {
            setEditMode(focus);
        }

        @Override
        public void updateValue(String newText) {
            setRawText(newText);
        }

        @Override
        public String getCurrentText() {
            return OrderEntryField.this.getCurrentText();
        }

        @Override
        public void saveText(String value) {
            // The text is stored through setRawText before listener2 hears onKeyboardTouched.
            updateValue(value);
            if (listener2 != null) {
                listener2.onKeyboardTouched();
            }
        }
    }

    @Override
    public String getHelpText() {
        // A null at any link (rules, rule data or error text), or empty error text, falls back to
        // the inherited help text.
        OrderRulesResponse orderRules = getOrderRules();
        final OrderPresets ruleData = orderRules != null ? orderRules.getRuleData() : null;
        String helpText = ruleData != null ? ruleData.getError() : null;
        return StringUtils.isNotEmpty(helpText) ? helpText : super.getHelpText();
    }

    /**
     * By default the value is cleared and true is returned; an override that returns false stops
     * onEditDone from finishing the edit.
     */
    public boolean clearValue() {
        setValue(null);
        return true;
    }

    public void onFieldTapped() {
    }

    @Override
    public Object getRawValue() {
        // While the edit text has focus, the typed text is parsed into the stored value first, so
        // unsaved typing is returned; getEditTextView must not be null here.
        if (getEditTextView().hasFocus()) {
            parseValue(getCurrentText());
        }

        return getValue2();
    }

    /**
     * hidden swaps the edit text and side views for the text view. Example: hidden=true sets the
     * edit text, side views and row to GONE, enables the helper's clicks and makes the text view
     * VISIBLE; hidden=false does the reverse.
     */
    public void updateVisibility(boolean hidden) {
        if (editText != null)
            editText.setVisibility(hidden ? View.GONE : View.VISIBLE);

        setSecondaryVisibility(hidden);

        if (rowView != null) {
            // The root view is hidden on each call before the row's own visibility is set.
            hideRowView();
            setRowHidden(hidden);

            if (helper != null) {
                helper.setClickEnabled(hidden);
            }
        }

        TextView textView = getTextView();
        if (textView != null) {
            textView.setVisibility(hidden ? View.VISIBLE : View.GONE);
        }
    }

    public abstract void setEditMode(boolean editMode);

    public void refreshText() {
        // The display is rebuilt from getRawValue(), so while the edit text has focus the typed
        // text is parsed first.
        setDisplayText(isValidValue(getRawValue()));
    }

    public void setDisplayText(boolean validValue) {
        if (getEditTextView() != null) {
            // An invalid value shows as a single space, not as an empty string.
            getEditTextView().setText(validValue ? formatValue2(getRawValue()) : " ");
        }

        updateValidity();
    }

    /**
     * Callbacks run only when StringUtils.areEqual finds the old and new values different. The
     * display is refreshed either way; setting 5 over 5 only redraws.
     */
    public void setValueAndNotify(Object newValue) {
        Object oldValue = getValue2();
        setValue(newValue);
        if (!StringUtils.areEqual(newValue, oldValue)) {
            setActive(true);
            onReset();

            OrderParamListener listener = getListener();
            // A detailed listener also receives the old value.
            if (listener instanceof OrderParamDetailedListener) {
                ((OrderParamDetailedListener) listener).onChangeDetailed(this, newValue, oldValue);
            } else {
                listener.onChange(this, newValue);
            }
        }

        // The text passed here is then replaced by refreshText, which formats getRawValue().
        setDisplayValue(isValidValue(newValue) ? formatValue2(newValue) : " ");
    }

    public abstract void setRawText(String newText);

    @Override
    public void applyEnabled() {
        super.applyEnabled();
        // The field is hidden whenever isEditable3() is true, and shown otherwise.
        updateVisibility(!isEditable3());
    }

    @Override
    public void onEditableChanged(boolean editable) {
        super.onEditableChanged(editable);
        updateVisibility(!isEditable3());
    }

    public void setHighlighted(boolean doHighlight) {
        // Nothing happens when the state does not change, so repeated calls neither re-post the
        // runnables nor recolour the ripple.
        if (this.highlighted != doHighlight) {
            this.highlighted = doHighlight;
            Drawable backDrawable = rowView.getBackground();
            // Only a LayerDrawable background is searched, and only its first RippleDrawable layer
            // is recoloured.
            if (backDrawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) backDrawable;

                for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                    Drawable layerDrawable1 = layerDrawable.getDrawable(i);
                    if (layerDrawable1 instanceof RippleDrawable) {
                        if (rippleColor == null) {
                            Drawable.ConstantState constantState = layerDrawable1.getConstantState();
                            try {
                                // The ripple colour is read from the constant state's private
                                // "mColor" field. If that field is not found or not accessible,
                                // rippleColor stays null and the ripple keeps its colour.
                                Field field = constantState.getClass().getDeclaredField("mColor");
                                field.setAccessible(true);
                                rippleColor = (ColorStateList) field.get(constantState);
                            } catch (NoSuchFieldException | IllegalAccessException e) {
                                // without the original ripple color the ripple is left unchanged
                            }
                        }
                        // An empty state set matches every state, so the highlight colour applies
                        // in all states.
                        if (rippleColor != null) {
                            ((RippleDrawable) layerDrawable1).setColor(highlighted ?
                                    new ColorStateList(new int[][]{new int[0]},
                                            new int[]{BaseUIUtil.getThemeColor(rowView.getContext(), ColorIds.highlight_color)}) :
                                    rippleColor);
                        }
                        break;
                    }
                }
            }

            // Pending runnables are removed before pressRunnable is posted, so only one cycle
            // runs. Turning highlighting off removes nothing; the cycle stops at the next release.
            if (doHighlight) {
                rowView.clearAnimation();
                rowView.removeCallbacks(pressRunnable);
                rowView.removeCallbacks(releaseRunnable);
                rowView.postOnAnimation(pressRunnable);
            }
        }
    }

    public void unhighlight() {
        setHighlighted(false);
    }

    public EditText getEditTextView() {
        return editText;
    }

    /** The field's own text editor, under the name the quantity field calls. */
    @Override
    public EditText getEditText() {
        return getEditTextView();
    }

    /** The editor of the field's value. */
    public EditText getValueEditor() {
        return getEditTextView();
    }

    /** The field's title view. */
    public TextView getTitleView() {
        return getTextView();
    }

    public boolean hasValue() {
        return getRawValue() != null;
    }

    /** Shows or hides the field's value view. */
    public void setValueVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(getBinding().getValueView(), visible);
    }

    /** Shows the value as the field's current one. */
    public void selectValue(Object value) {
        showValue(value);
    }

    /** A value the field can hold: a valid one. */
    public boolean isValidItem(Object value) {
        return isValidValue(value);
    }

    /** Called when the data holder updated the field; changed tells whether its value changed. */
    public void onAfterUpdate(boolean changed) {
    }

    public boolean isEditable3() {
        // True only when the field is disabled yet editable.
        return !isEnabled() && isEditable();
    }

    public boolean isValueSelectable() {
        return false;
    }

    public void setDisplayValue(String value) {
        // refreshText then overwrites this text with the formatted raw value.
        if (editText != null) {
            editText.setText(value);
        }
        refreshText();
    }

    public abstract void openEditor(Activity orderActivity, View atView);

    public OrderEntryDataHolder getDataHolder() {
        return dataHolder;
    }

    /** Shows a stored value in the edit text; an invalid one shows as a single space. */
    @Override
    public void applyValue(Object value) {
        setDisplayValue(isValidValue(value) ? formatValue2(value) : " ");
    }

    /** The view that takes the focus when the edit text gives it up. */
    public View getPrimaryView() {
        return getFocusView();
    }

    public OrderEntryDataHolder getHolder() {
        return dataHolder;
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        return dataHolder.getOrderRules();
    }

    @Override
    public void onReset() {
        super.onReset();
        // The text goes bold while a change is pending. It falls back to the button when there is
        // no edit text.
        BaseUIUtil.setBoldOrNormal(editText != null ? editText : getButton(), hasPendingChange());
    }

    public void setButtonsVisible(boolean visibility) {
        BaseUIUtil.setVisibleOrGone(tertiaryView, visibility);
        BaseUIUtil.setVisibleOrGone(secondaryView, visibility);
    }

    public boolean isValidValue2(Object value) {
        return value != null;
    }

    public boolean isClearable() {
        return false;
    }

    public String formatValue2(Object value) {
        return formatValue(value);
    }

    public String getCurrentText() {
        // An enabled field reads its text view. Otherwise it reads the edit text, then the button,
        // and returns null when it has none of these.
        if (isEnabled()) {
            return getTextView().getText().toString();
        }

        EditText editTextView = getEditTextView();

        if (editTextView != null) {
            return editTextView.getText().toString();
        }

        if (getButton() != null) {
            return getButton().getText().toString();
        }

        return null;
    }

    public Button getButton() {
        // The root view must be a Button or null. showValue always calls this method, and onReset
        // and getCurrentText call it when there is no edit text.
        return (Button) getRootView();
    }

    @Override
    public void showValue(Object value) {
        String text;
        // The same text, or a single space for an invalid value, goes to both the button and the
        // edit text.
        if (isValidValue(value)) {
            text = formatValue2(value);
        } else {
            text = " ";
        }
        TextView button = getButton();
        if (button != null) {
            button.setText(text);
        }
        setDisplayValue(text);
    }

    @Override
    public void updateTextView(Object value) {
        // Only null counts as invalid here. The text is trimmed, and null shows as an empty
        // string, not a space.
        getTextView().setText(isValidValue2(value) ? formatValue2(value).trim() : "");
    }

    public void setRowHidden(boolean hidden) {
        BaseUIUtil.setVisibleOrGone(rowView, !hidden);
    }

    public void hideRowView() {
        // Hides the binding's root view, not rowView.
        final View rootView = getRootView();
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    public void setSecondaryVisibility(boolean hidden) {
        if (secondaryView != null) {
            secondaryView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
        if (tertiaryView != null) {
            tertiaryView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    public void setListener(OrderTouchHandler listener2) {
        this.listener2 = listener2;
    }
}
