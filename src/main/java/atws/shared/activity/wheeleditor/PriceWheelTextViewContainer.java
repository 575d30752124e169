/*
 * Highlights the selected price on a wheel editor. When the trimmed input text equals one of three
 * candidate texts, it shows that slot's caption, text colour and background, plus a diamond marker
 * coloured from the hint text. onFinishInflate finds the three child views, reads theme colours
 * and attaches a text watcher, so every edit reruns updateAppearance; setLabels stores the
 * candidate texts and refreshes. updateAppearance dereferences inputView, captionView and
 * badgeView, so it must not run before inflation has set them.
 */
package atws.shared.activity.wheeleditor;

import resources.StringResources;

import app.resources.ColorIds;
import app.resources.ColorIds2;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.logging.StringUtils;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import atws.shared.ui.AbstractTextWatcher;
import atws.shared.util.BaseUIUtil;

import control.ExchangeUtils;

public class PriceWheelTextViewContainer extends RelativeLayout {
    /**
     * Compared against the trimmed input text by updateAppearance and set through setLabels.
     */
    public String firstText;
    public String secondText;
    public String thirdText;
    /**
     * When the input equals neutralText, the matching slot uses defaultTextColor and
     * SELECTED_BACKGROUND instead of its own colours.
     */
    public String neutralText;
    public String hintText;

    public TextView inputView;
    public TextView captionView;
    public TextView badgeView;

    public int firstBackgroundColor;
    public int secondBackgroundColor;
    public int thirdBackgroundColor;
    public int firstTextColor;
    public int secondTextColor;
    public int thirdTextColor;
    public int defaultTextColor;

    /**
     * These are resolved once when the class is initialised, and the labels are upper-cased at
     * that point.
     */
    public final static int SELECTED_BACKGROUND = StringResources.getColor(ColorIds2.wheel_selected_background);
    public final static int TRANSPARENT_COLOR = StringResources.getColor(android.R.color.transparent);
    public final static String SECOND_LABEL = StringResources.getString(StringIds.wheel_second_label).toUpperCase();
    public final static String THIRD_LABEL = StringResources.getString(StringIds.wheel_third_label).toUpperCase();
    public final static String FIRST_LABEL = StringResources.getString(StringIds.wheel_first_label).toUpperCase();

    public PriceWheelTextViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Integer.MAX_VALUE acts as a no-colour sentinel. An unknown exchange hint leaves it in place,
     * so the marker text is cleared. Otherwise a primary hint picks marker_primary and any other
     * hint picks marker_secondary, both resolved against the marker view's theme.
     */
    public static void applyMarker(String parentTextViewText, TextView optionMarker) {
        if (optionMarker == null) {
            return;
        }
        int markerColor = Integer.MAX_VALUE;
        if (!ExchangeUtils.isUnknown(parentTextViewText)) {
            int colorId = ExchangeUtils.isPrimary(parentTextViewText) ? ColorIds.marker_primary : ColorIds.marker_secondary;
            markerColor = BaseUIUtil.getThemeColorForView(optionMarker, colorId);
        }

        if (markerColor != Integer.MAX_VALUE) {
            optionMarker.setVisibility(VISIBLE);
            optionMarker.setText("\u25C6"); // black diamond
            optionMarker.setTextColor(markerColor);
        } else {
            optionMarker.setText("");
        }
    }

    public TextView getInputView() {
        return inputView;
    }

    public static void requestRefresh(PriceWheelTextViewContainer container) {
        container.updateAppearance();
    }

    /**
     * Slots are checked first, second, then third, so if two labels hold the same text the earlier
     * slot wins. Example: input " 101.5 " trims to "101.5"; if secondText is "101.5" and
     * neutralText differs, the caption shows SECOND_LABEL in secondTextColor over
     * secondBackgroundColor.
     */
    public final void updateAppearance() {
        String currentlySelectedLabel = null;
        int color;
        int backgroundColor;
        String currentText = inputView.getText().toString().trim();
        if (StringUtils.areEqual(firstText, currentText)) {
            currentlySelectedLabel = FIRST_LABEL;
            color = StringUtils.areEqual(currentText, neutralText) ? defaultTextColor : firstTextColor;
            backgroundColor = StringUtils.areEqual(currentText, neutralText) ? SELECTED_BACKGROUND : firstBackgroundColor;
        } else if (StringUtils.areEqual(secondText, currentText)) {
            currentlySelectedLabel = SECOND_LABEL;
            color = StringUtils.areEqual(currentText, neutralText) ? defaultTextColor : secondTextColor;
            backgroundColor = StringUtils.areEqual(currentText, neutralText) ? SELECTED_BACKGROUND : secondBackgroundColor;
        } else if (StringUtils.areEqual(thirdText, currentText)) {
            currentlySelectedLabel = THIRD_LABEL;
            color = StringUtils.areEqual(currentText, neutralText) ? defaultTextColor : thirdTextColor;
            backgroundColor = StringUtils.areEqual(currentText, neutralText) ? SELECTED_BACKGROUND : thirdBackgroundColor;
        } else {
            // The text colour chosen here is never applied, because the unmatched branch below
            // restores defaultTextColor; only the neutral check affects the background.
            color = TRANSPARENT_COLOR;
            backgroundColor = StringUtils.areEqual(currentText, neutralText) ? SELECTED_BACKGROUND : TRANSPARENT_COLOR;
        }
        // A label is assigned only when a slot matched, so this test splits matched from unmatched
        // input.
        if (StringUtils.isNotEmpty(currentlySelectedLabel)) {
            captionView.setText(currentlySelectedLabel);
            inputView.setTextColor(color);
            captionView.setTextColor(color);
            setBackgroundColor(backgroundColor);
            captionView.setVisibility(VISIBLE);

            // Badge visibility is left to applyMarker, which sets it visible only for a known
            // exchange hint.
            applyMarker(hintText, badgeView);

        } else {
            captionView.setVisibility(GONE);
            badgeView.setVisibility(GONE);
            setBackgroundColor(backgroundColor);
            inputView.setTextColor(defaultTextColor);
        }
    }

    /**
     * All five strings are stored before a single refresh, so the view reflects the full set; this
     * needs the child views from onFinishInflate.
     */
    public void setLabels(String firstText, String secondText, String thirdText, String neutralOption, String hintText) {
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.hintText = hintText;
        this.neutralText = neutralOption;

        updateAppearance();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Layout previews return here, leaving views and colours unset.
        if (isInEditMode()) {
            return;
        }

        firstBackgroundColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.wheel_first_background);
        secondBackgroundColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.wheel_second_background);
        thirdBackgroundColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.wheel_third_background);

        firstTextColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.wheel_first_text);
        secondTextColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.wheel_second_text);
        thirdTextColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.wheel_third_text);
        setBackgroundColor(TRANSPARENT_COLOR);

        inputView = (TextView) findViewById(ViewIds.wheel_selected_item_text_view);
        captionView = (TextView) findViewById(ViewIds.wheel_selected_item_caption_view);
        badgeView = (TextView) findViewById(ViewIds.wheel_selected_item_badge_view);

        captionView.setText("");
        captionView.setVisibility(GONE);
        badgeView.setVisibility(GONE);

        // Captures the input's own state colour before any recolouring, so it can be restored when
        // nothing matches; 0 is returned if no state colour applies.
        defaultTextColor = inputView.getTextColors().getColorForState(inputView.getDrawableState(), 0);

        // Every text change triggers a refresh, which keeps the caption and colours in step with
        // the input.
        inputView.addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                requestRefresh(PriceWheelTextViewContainer.this);
            }
        });
        // Initial sync so the view matches whatever text was inflated.
        updateAppearance();
    }
}
