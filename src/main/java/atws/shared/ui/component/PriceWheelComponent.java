/*
 * A price wheel whose item view is a TextSelectionBar showing the current formatted value. When
 * that view is clicked, the typed text is parsed into the value and the dialog callbacks are told
 * to apply. A click from a view that is neither a TextView nor a PriceWheelTextViewContainer tells
 * them to dismiss instead. When the wheel items are created, the first wheel's selection is
 * adjusted by clampOffset using the rule's display mode.
 */
package atws.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.wheel.DefaultWheelDialog;
import atws.shared.activity.wheeleditor.PriceWheelTextViewContainer;
import atws.shared.util.BaseUIUtil;

import utils.NumberUtils;

public class PriceWheelComponent extends WheelValueComponent {

    /**
     * Must be set before the item view is clicked, because both click outcomes call it.
     */
    public DefaultWheelDialog.WheelDialogCallbacks valueListener;

    public PriceWheelComponent(ViewGroup root) {
        super(root);
    }

    @Override
    public FormattedValueSource[] createWheelItems(PriceIncrementRule rule) {
        FormattedValueSource[] wheelItems = super.createWheelItems(rule);
        return clampOffset(rule.getDisplayMode(), wheelItems);
    }

    /** The same selection step as clampOffset, under the name the wheel dialogs call. */
    public FormattedValueSource[] configureItems(int offset, FormattedValueSource[] wheelItems) {
        return clampOffset(offset, wheelItems);
    }

    public FormattedValueSource[] clampOffset(int offset, FormattedValueSource[] wheelItems) {
        FormattedValueSource wheelItem = wheelItems[0];
        // The index is maxIndex minus half the offset. For example, maxIndex 50 and offset 10 give
        // 45, which is then clamped between 0 and minIndex minus 10. A negative index changes the
        // selection only when the minimum value is above zero, and then it selects index 0.
        int index = wheelItem.getMaxIndex() - offset / 2;
        if (index < 0) {
            if (wheelItem.getMinValue() > 0.0d) {
                wheelItem.setSelectedIndex(0);
            }
        } else {
            wheelItem.setSelectedIndex(NumberUtils.clamp(index, 0, wheelItem.getMinIndex() - offset));
        }
        return wheelItems;
    }

    /** The same selection step as clampOffset, under the name the order editors call. */
    public FormattedValueSource[] applyCurrentItem(int offset, FormattedValueSource[] wheelItems) {
        return clampOffset(offset, wheelItems);
    }

    /** The view group the wheel is shown in. */
    public ViewGroup container() {
        return getRoot();
    }

    /** Shows the wheel's container and its wheels. */
    public void show() {
        BaseUIUtil.setVisibleOrGone(getRoot(), true);
        setVisible(true);
    }

    public WheelScrollView createLinkButton(View.OnClickListener onClickListener, String value) {
        return new TextSelectionBar(getRoot(), onClickListener, value);
    }

    public void setValueListener(DefaultWheelDialog.WheelDialogCallbacks valueListener) {
        this.valueListener = valueListener;
    }

    public void onViewClicked(View view) {
        TextView textView = null;
        // For the container, the text is read from its input view, not from the container itself.
        if (view instanceof PriceWheelTextViewContainer) {
            textView = ((PriceWheelTextViewContainer) view).getInputView();
        } else if (view instanceof TextView) {
            textView = (TextView) view;
        }
        if (null != textView) {
            CharSequence s = textView.getText();
            String value = s.toString();
            onTextEntered(value);
        } else {
            valueListener.onDismiss();
        }
    }

    public void onTextEntered(String value) {
        // Unparseable or blank text falls back to the current value, and the listener is told to
        // apply either way.
        setValue2(this.parseValue(value, this.getValue4()));
        this.valueListener.onApply();
    }

    @Override
    public WheelScrollView createItemView() {
        return createScrollView();
    }

    /** The view of the wheel's value: a link button that takes the typed value. */
    public WheelScrollView createScrollView() {
        return this.createLinkButton(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onViewClicked(v);
                    }
                },
                this.getWheelItems()[0].formatValue(this.getValue4()));
    }
}
