/*
 * Writes the value text, change text and value of a Record into text views that a subclass
 * supplies, and colours a status view by a numeric state. updateRecord works out the state and
 * passes it to updateRecordWithState. That method writes the views through updateFields, then
 * applies the state colours and the negative-value highlight, and only then stores the state in
 * m_lastState. Views are rewritten only when their text differs, and applyState acts only on a
 * change of state, so the same record can be pushed again and again. Theme colours are read once,
 * in the constructor.
 */
package atws.shared.ui;

import app.logging.Logger;
import app.logging.StringUtils;

import app.resources.ColorIds;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.Record;

import java.util.ArrayList;
import java.util.List;

import utils.PrefixedLogger2;

public abstract class RecordTextUpdater {
    /**
     * getLogTag is called from this initializer while the base constructor runs, before any
     * subclass field is set, so an override must not depend on such fields.
     */
    final public Logger logger = new PrefixedLogger2(getLogTag() + "@" + hashCode());

    public ColorStateList m_defaultTextColor;
    public Drawable m_defaultBackground;
    /**
     * A separate flag is needed because the saved default background may itself be null. The text
     * colour relies on its own null check instead.
     */
    private boolean m_defaultBackgroundSaved;
    // -1 until a state has been applied
    public int m_lastState = -1;

    public final int normalColor;
    public final int highlightColor;

    final public int textColorState5;
    final public int backgroundColorState5;

    final public int backgroundColorState1;
    final public int textColorState6;
    final public int fallbackColor;

    /**
     * Resolves every theme colour once from the view's context, so later state changes only reuse
     * these ints.
     */
    public RecordTextUpdater(View context) {
        normalColor = BaseUIUtil.getThemeColor(context.getContext(), ColorIds.normalTextColor);
        highlightColor = BaseUIUtil.getThemeColor(context.getContext(), ColorIds.highlightTextColor);

        backgroundColorState1 = BaseUIUtil.getThemeColor(context.getContext(), ColorIds.state1BackgroundColor);
        textColorState6 = BaseUIUtil.getThemeColor(context.getContext(), ColorIds.state6TextColor);

        textColorState5 = BaseUIUtil.getThemeColor(context.getContext(), ColorIds.state5TextColor);
        backgroundColorState5 = BaseUIUtil.getThemeColor(context.getContext(), ColorIds.state5BackgroundColor);
        fallbackColor = BaseUIUtil.getThemeColor(context.getContext(), ColorIds.fallbackColor);
    }

    /**
     * Skips null entries and accepts a null array, which gives an empty list. The remaining views
     * keep their order.
     */
    public static List toNonNullList(TextView... textViews) {
        List<TextView> result = new ArrayList<>();
        if (textViews != null) {
            for (TextView textView : textViews) {
                if (textView != null) {
                    result.add(textView);
                }
            }
        }
        return result;
    }

    /**
     * The given views without the null ones, as toNonNullList.
     */
    public static List<TextView> fieldsAsList(TextView... textViews) {
        return toNonNullList(textViews);
    }

    public Logger getLogger() {
        return logger;
    }

    public static void applyTextColor(int textColor, TextView titleViews) {
        titleViews.setTextColor(textColor);
    }

    public static void applyTextColorSecondary(int textColor, TextView titleViews) {
        titleViews.setTextColor(textColor);
    }

    public abstract List<TextView> getSecondaryViews();

    public abstract List<TextView> getPrimaryViews();

    public abstract List<TextView> getValueViews();

    public abstract String getLogTag();

    public abstract TextView getStatusView();

    /**
     * Primary and secondary views both receive the same colour, since both helpers just set the
     * text colour.
     */
    public void applyTextColorToAll(int color) {
        getPrimaryViews().forEach(textView -> applyTextColor(color, textView));
        getSecondaryViews().forEach(textView -> applyTextColorSecondary(color, textView));
    }

    /**
     * Besides setting bidi-wrapped text, this hides the view (gone) when the text is empty and
     * shows it otherwise.
     */
    public void setTextWithStyle(TextView tv, CharSequence text) {
        tv.setText(BaseUIUtil.wrapWithBidi(text));
        BaseUIUtil.setVisibleOrGone(tv, StringUtils.isNotEmpty(text));
    }

    public void setTextOnly(TextView tv, CharSequence text) {
        tv.setText(BaseUIUtil.wrapWithBidi(text));
    }

    /**
     * Primary views get the value text formatted by pip count, but the rewrite check compares
     * against the plain text. Secondary views get the change text with a plus sign added to
     * unsigned numbers, and setTextWithStyle hides them when that text is empty.
     */
    public void updateTexts(final Record record) {
        final String text = record.getValueText();
        final CharSequence sequence = BaseUIUtil.formatPipsSpan(text, record.getPipsCount());

        getPrimaryViews()
                .stream()
                .filter(tv -> isTextDifferent(text, tv))
                .forEach(tv -> applySequence(sequence, tv));

        final String text2 = withPlusPrefix(record.getChangeText());
        getSecondaryViews()
                .stream()
                .filter(tv -> isTextDifferentSecondary(text2, tv))
                .forEach(tv -> applyString(text2, tv));

    }

    /**
     * Only states 1, 5 and 6 recolour the status view. Any other value, including the initial -1,
     * counts as inactive.
     */
    public final boolean isActiveState(int state) {
        return state == 1
                || state == 6
                || state == 5;
    }

    /**
     * The first call stores the status view's current colours as defaults, so a later null
     * argument restores that original look.
     */
    public void setTextColorAndBackground(ColorStateList textColor, Drawable background) {
        if (m_defaultTextColor == null) {
            m_defaultTextColor = getStatusView().getTextColors();
        }

        if (!m_defaultBackgroundSaved) {
            m_defaultBackground = getStatusView().getBackground();
            m_defaultBackgroundSaved = true;
        }

        getStatusView().setTextColor(textColor == null ? m_defaultTextColor : textColor);
        getStatusView().setBackground(background == null ? m_defaultBackground : background);
    }

    /**
     * The value becomes a state-dependent label span and is then pip-formatted. Views are compared
     * as plain strings, so a change in spans alone triggers no rewrite.
     */
    public void updateValueViews(final Record record, int state) {
        final CharSequence cursor = formatValue(state, record.getValue());

        getValueViews()
                .stream()
                .filter(tv -> isSequenceDifferent(cursor, tv))
                .forEach(tv -> applyRecordValue(cursor, record, tv));
    }

    /**
     * Negative value text switches primary and secondary views to highlightColor, and any other
     * value to normalColor. Empty value text leaves the colours as they are.
     */
    public void updateHighlight(final Record record) {
        if (StringUtils.isNotEmpty(record.getValueText())) {
            applyTextColorToAll(BaseUIUtil.isNegativeValue(record.getValueText()) ? highlightColor : normalColor);
        }
    }

    public void updateStateAndHighlight(Record record, int state) {
        applyState(state);

        updateHighlight(record);
    }

    public void updateRecord(Record record) {
        updateRecordWithState(record, BaseUIUtil.getMktDataShowModeForRecord(record, record.getSideText(), false));
    }

    /**
     * m_lastState is assigned last because applyState compares the incoming state with the
     * previous one.
     */
    public void updateRecordWithState(Record record, int state) {
        updateFields(record, state);
        updateStateAndHighlight(record, state);
        m_lastState = state;
    }

    /**
     * Example: going from -1 to 5 sets the state 5 text colour and background, and going from 5 to
     * 0 restores the defaults. Going from 5 to 1 puts back the default text colour under the state
     * 1 background. A change between two inactive states, such as 0 to 2, matches no branch and
     * does nothing.
     */
    public void applyState(int state) {
        if (m_lastState != state) {
            boolean showedState = isActiveState(m_lastState);
            boolean showState = isActiveState(state);

            if (showedState && !showState) {
                setTextColorAndBackground(null, null);
            } else {
                if (state == 1) {
                    setTextColorAndBackground(null, new ColorDrawable(backgroundColorState1));
                } else if (state == 5) {
                    setTextColorAndBackground(ColorStateList.valueOf(textColorState5), new ColorDrawable(backgroundColorState5));
                } else if (state == 6) {
                    setTextColorAndBackground(ColorStateList.valueOf(textColorState6), null);
                }
            }
        }
    }

    public void updateFields(Record record, int state) {
        updateValueViews(record, state);
        updateTexts(record);
    }

    public int getFallbackColor() {
        return fallbackColor;
    }

    public void setTextIfChanged(TextView view, CharSequence text) {
        if (!view.getText().equals(text)) {
            view.setText(BaseUIUtil.wrapWithBidi(text));
        }
    }

    /**
     * Adds "+" only when the first character is a digit: "1.25" becomes "+1.25", while "-1.25",
     * null and "" come back unchanged.
     */
    public String withPlusPrefix(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        if (Character.isDigit(text.charAt(0))) {
            text = "+" + text;
        }
        return text;
    }

    public static boolean isTextDifferent(String text, TextView tv) {
        return !tv.getText().equals(text);
    }

    public static boolean isTextDifferentSecondary(String text, TextView v) {
        return !v.getText().equals(text);
    }

    public static boolean isSequenceDifferent(CharSequence cursor, TextView tv) {
        return !tv.getText().toString().equals(cursor.toString());
    }

    public final void applySequence(CharSequence sequence, TextView tv) {
        setTextOnly(tv, sequence);
    }

    public final void applyString(String text, TextView tv) {
        setTextWithStyle(tv, text);
    }

    public final void applyRecordValue(CharSequence cursor, Record record, TextView tv) {
        setTextIfChanged(tv, BaseUIUtil.formatPipsSpan(cursor, record.getPipsCount()));
    }

    /**
     * A null value gives an empty string instead of a span, which empties the value views.
     */
    public CharSequence formatValue(int state, String text) {
        return text != null ? BaseUIUtil.getLabelSpan(state, text) : "";
    }


}
