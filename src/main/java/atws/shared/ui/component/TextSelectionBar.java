/*
 * Wheel-style list of text items with one highlighted entry, selectedText. Each item is inflated
 * from textSelectionItem and clicks on it go through onItemClick to the supplied listener. On each
 * selector draw, every item gets an accessibility description. The item whose text equals
 * selectedText gets the selector drawable painted behind it.
 */
package atws.shared.ui.component;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.graphics.Color;

import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StringIds;

import resources.ResourceUtils;

public class TextSelectionBar extends WheelScrollView {
    public final View.OnClickListener clickListener;
    public String selectedText;
    /**
     * Read once, as a pixel dimension from wheelTextSize, and passed to setTextSize2 through
     * getTextColor.
     */
    public static final int defaultTextColor = ResourceUtils.getDimensionPixelSize(DimenRes.wheelTextSize);

    public TextSelectionBar(ViewGroup parent, View.OnClickListener clickListener, String selectedText) {
        super(parent.getContext());
        this.clickListener = clickListener;
        this.selectedText = selectedText;
    }

    /**
     * Gives a keyboard-tap haptic before forwarding the click to the listener passed in at
     * construction.
     */
    public final void onItemClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        clickListener.onClick(v);
    }

    /**
     * Only stores the text; the highlight follows at the next drawSelector call.
     */
    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public int getTextViewId() {
        return ResourceIds.textSelectionSelector;
    }

    public int getLayoutId() {
        return LayoutIds.textSelectionItem;
    }

    public Integer getTextColor() {
        return defaultTextColor;
    }

    @Override
    public void addItemView(ItemHolder holder) {
        super.addItemView(holder);
        // The item's whole root view is clickable, not just its text.
        holder.getRootView().setOnClickListener(v -> onItemClick(v));
    }

    @Override
    public int getItemIndexOffset() {
        return getItemCount() - 2;
    }
    
    @Override
    public ItemHolder createItemView(LayoutInflater inflater) {
        // Inflated without a parent, then wrapped in an ItemHolder for the wheel.
        TextView tv = (TextView) inflater.inflate(getLayoutId(), null, false);
        setTextSize2(getTextColor());
        return new ItemHolder(tv);
    }

    @Override
    public TextPaint createTextPaint(int textSize) {
        // Anti-aliased, dithered black paint at the requested size.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        return paint;
    }

    /**
     * Left empty so no shadows are drawn over the wheel.
     */
    @Override
    public void drawShadows(Canvas canvas) {
    }

    /**
     * Sets text size, selector view id and right padding from resources instead of the Resources
     * argument.
     */
    @Override
    public void loadResources(Resources resources) {
        setTextSize2(getTextColor());
        setSelectorResId(getTextViewId());
        setRightPadding(ResourceUtils.getDimensionPixelSize(DimenRes.wheelRightPadding));
    }

    /**
     * Labels every item as selected or not selected for accessibility, then draws the selector
     * behind the matching item.
     */
    @Override public void drawSelector(Canvas canvas) {
        String selectedDescription = ResourceUtils.getString(StringIds.selected);
        String notSelectedDescription = ResourceUtils.getString(StringIds.notSelected);
        TextView selected = null;
        for(TextView textView: getItemViews()) {
            // Exact text match. If several items match, the last one gets the selector; if none
            // match, nothing is drawn.
            if(textView.getText().equals(selectedText)) {
                selected = textView;
                textView.setContentDescription(textView.getText() + " " + selectedDescription);
            } else {
                textView.setContentDescription(textView.getText() + " " + notSelectedDescription);
            }
        }

        // Selection drawing
        if(selected != null) {
            // The selector spans the full width from the selected item's top to its bottom.
            final int[] textLocation = new int[2];
            selected.getLocationOnScreen(textLocation);
            final int selectorTop = selected.getTop();
            Drawable selector = getSelectorDrawable();
            selector.setBounds(0, selectorTop, getWidth(), selected.getHeight() + selectorTop);
            selector.draw(canvas);
        }
    }
}
