/*
 * Resolves a fixed palette of theme colours once, at construction, and uses it to colour
 * contract-detail values. pickColor chooses a text colour from a row's side flags and the value's
 * sign. bindText renders a primary value plus an optional parenthesised secondary value into a
 * TextView and colours each part by its own sign. Subclasses read the public colour fields
 * directly and may override resolveHighlightColor and pickColor.
 */
package atws.activity.contractdetails;

import app.resources.ColorIds;
import app.resources.ColorIds2;
import app.resources.StringIds;
import resources.AndroidResources;
import app.logging.StringUtils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.Record;

public abstract class ContractDetailsColorBase {

    /**
     * All colour fields are final and fixed for the object's life, so a theme change needs a new
     * instance.
     */
    public final int highlightTextColor;
    public final int neutralBackgroundColor;
    public final int secondaryTextColor;
    public final int textColor;
    public final int buyBackgroundColor;
    public final int sellBackgroundColor;
    public final int blankTextColor;
    public final int negativeTextColor;
    public final int negativeAltTextColor;
    public final int positiveTextColor;
    public final int positiveAltTextColor;
    public final int highlightColor;

    public ContractDetailsColorBase(Context context) {
        highlightTextColor = BaseUIUtil.getThemeColor(context, ColorIds.HIGHLIGHT_TEXT);
        buyBackgroundColor = BaseUIUtil.getThemeColor(context, ColorIds.BUY_BACKGROUND);
        sellBackgroundColor = BaseUIUtil.getThemeColor(context, ColorIds.SELL_BACKGROUND);
        // Unlike the other colours, the neutral background comes from AndroidResources rather than
        // from the context's theme.
        neutralBackgroundColor = AndroidResources.getColor(ColorIds2.NEUTRAL_BACKGROUND);
        textColor = BaseUIUtil.getThemeColor(context, ColorIds.TEXT);
        secondaryTextColor = BaseUIUtil.getThemeColor(context, ColorIds.SECONDARY_TEXT);
        positiveTextColor = BaseUIUtil.getThemeColor(context, ColorIds.POSITIVE_TEXT);
        positiveAltTextColor = BaseUIUtil.getThemeColor(context, ColorIds.POSITIVE_ALT_TEXT);
        blankTextColor = BaseUIUtil.getThemeColor(context, ColorIds.BLANK_TEXT);
        negativeTextColor = BaseUIUtil.getThemeColor(context, ColorIds.NEGATIVE_TEXT);
        negativeAltTextColor = BaseUIUtil.getThemeColor(context, ColorIds.NEGATIVE_ALT_TEXT);

        // Assigned last through an overridable method, so an override runs before any subclass
        // constructor body and cannot rely on subclass fields being set.
        highlightColor = resolveHighlightColor(context);
    }

    public int resolveHighlightColor(Context context) {
        return BaseUIUtil.getThemeColor(context, ColorIds.HIGHLIGHT);
    }

    /**
     * Non-numeric values always get blankTextColor, whatever the flags. isBuy is checked before
     * isSell, so when both are true the buy branch wins. Within each branch a negative value picks
     * the first colour: with isBuy, "-2.5" gives negativeAltTextColor and "2.5" gives
     * negativeTextColor.
     */
    public int pickColor(boolean isBuy, boolean isSell, String value) {
        int result;
        if (BaseUIUtil.isNonNumericPrice(value)) {
            result = blankTextColor;
        } else if (isBuy) {
            result = BaseUIUtil.isNegativeValue(value) ? negativeAltTextColor : negativeTextColor;
        } else if (isSell) {
            result = BaseUIUtil.isNegativeValue(value) ? positiveAltTextColor : secondaryTextColor;
        } else {
            result = BaseUIUtil.isNegativeValue(value) ? positiveTextColor : textColor;
        }
        return result;
    }

    /**
     * Without pips the text goes through toDisplayString. With pips the raw text is formatted as a
     * pips span and bidi-wrapped instead.
     */
    public final CharSequence formatValue(String text, Integer pipsValue) {
        CharSequence value = StringUtils.toDisplayString(text);
        if (pipsValue != null) {
            value = BaseUIUtil.wrapWithBidi(BaseUIUtil.formatPipsSpan(text, pipsValue.intValue()));
        }
        return value;
    }


    public void bindText(TextView view, Record record) {
        String labelText = record.getLabelText();
        CharSequence value = formatValue(labelText, record.getPipsValue());

        String secondLabel = record.getSecondaryLabelText();
        String secondValue;
        if (StringUtils.isNotEmpty(secondLabel)) {

            // A secondary label starting with a digit gets a "+" so that an unsigned number reads
            // as signed. One starting with "-" or any other character is kept as is.
            if (Character.isDigit(secondLabel.charAt(0))) {
                secondLabel = "+" + secondLabel;
            }

            secondValue = " (" + secondLabel + ")";
        } else {
            secondValue = "";
        }

        // Example: a value shown as "1.5" and a secondary label "2" give "1.5 (+2)".
        CharSequence displayedValue = TextUtils.concat(value, secondValue);
        SpannableString spannable = new SpannableString(displayedValue);
        // Two colors are used only when both parts are present. The first span covers
        // value.length() characters and the second covers the rest, including the
        // parenthesised part.
        if (StringUtils.isNotEmpty(labelText) && StringUtils.isNotEmpty(secondValue)) {
            // For "1.5 (+2)" this span covers characters 0 to 3 and the next covers 3 to 8. In
            // each span a negative part picks positiveTextColor and any other part picks
            // textColor.
            spannable.setSpan(

                    new ForegroundColorSpan(
                            BaseUIUtil.isNegativeValue(labelText) ? positiveTextColor : textColor
                    )
                    , 0
                    , value.length()
                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(
                    new ForegroundColorSpan(
                            BaseUIUtil.isNegativeValue(secondLabel) ? positiveTextColor : textColor)
                    , value.length()
                    , spannable.length()
                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // With only one part present, the whole view gets a single colour taken from whichever
            // label is non-empty, preferring labelText.
            view.setTextColor(BaseUIUtil.isNegativeValue(StringUtils.isNotEmpty(labelText) ? labelText : secondLabel)
                    ? positiveTextColor
                    : textColor);
        }

        view.setText(BaseUIUtil.wrapWithBidi(spannable));
        // The content description is a localised prefix, a space and the plain displayed text,
        // without spans or bidi wrapping.
        view.setContentDescription(AndroidResources.getString(StringIds.CONTENT_DESCRIPTION_PREFIX) + " " + String.valueOf(displayedValue));
        // The view is hidden when both parts are empty, so callers need not manage its visibility.
        BaseUIUtil.setVisibleOrGone(view, StringUtils.isNotEmpty(displayedValue));
    }

}
