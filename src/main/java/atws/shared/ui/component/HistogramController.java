/*
 * Binds a Material RangeSlider, a HistogramView and a pair of text inputs or read-only labels into
 * a single-bound or range filter over histogram buckets. Slider positions run from 0 to 2n for n
 * buckets, with bucket i at 2i+1 and the two ends standing for minValue and maxValue;
 * valueToPosition and positionToValue convert between values and positions. configure sets the
 * mode flags, setData installs buckets and slider listeners, and setRange pushes values out to
 * slider, histogram and text. Finished drags return through updateValues, and committed text
 * returns through applyLowerInput or applyUpperInput; both paths may notify the range listener.
 */
package atws.shared.ui.component;

import app.resources.ColorIds;

import android.content.res.ColorStateList;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import com.google.android.material.slider.RangeSlider;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.regex.Pattern;

import app.logging.StringUtils;
import utils.NumberUtils;
import utils.TimeFormatUtils;
import utils.ValidatingInputFilter;

public class HistogramController  {

    public final RangeSlider slider;
    public final HistogramView histogram;
    public final TextView singleLabel;
    public final EditText lowerInput;
    public final TextView lowerLabel;
    public final ViewGroup singleGroup;
    public final TextView upperSingleLabel;
    public final EditText upperInput;
    public final TextView upperLabel;
    public final ViewGroup rangeGroup;

    public final ColorStateList activeTint;
    public final ColorStateList inactiveTint;

    /**
     * Column 0 holds each bucket's value and must ascend for the position mapping to work; columns
     * 1 and 2 are the counts HistogramView draws.
     */
    public float[][] histogramData;
    public float minValue;
    public float maxValue;
    public float sliderFrom;
    public float sliderTo;
    /**
     * Current bounds in value space; setRange stores them unclamped, so they may be infinite or
     * lie beyond the slider's reach.
     */
    public float lowerValue;
    public float upperValue;
    public boolean isRange;
    public boolean hasData;
    public boolean allowEmpty;
    public boolean secondsMode;
    public boolean daysMode;
    public boolean useLabelViews;

    /**
     * Whether the last committed text for each side parsed; with allowEmpty, an invalid side is
     * shown blank.
     */
    public boolean lowerValid;
    public boolean upperValid;

    /**
     * Matches an optional minus, digits with at most one dot and an optional magnitude letter in
     * either case, or an optionally negative infinity sign. The empty string also matches, so a
     * field can be cleared while typing.
     */
    public static final Pattern numberPattern = Pattern.compile("^(-?[0-9]*[.]?[0-9]*[kKmMbBtT]?)|(-?\u221e)$");

    /**
     * format and parse walk values() in declaration order, so infinity and date handling come
     * first and larger magnitudes are tried before smaller ones. The -1 multipliers keep the first
     * four entries out of the magnitude test, which needs a multiplier above 1.
     */
    public enum ValueFormatter {
        NEGATIVE_INFINITY("-\u221E", -1),
        INFINITY("\u221E", -1),
        SECONDS_SINCE_EPOCH("", -1),
        DAYS_SINCE_EPOCH("", -1),
        TERA("T", 1_000_000_000_000f),
        GIGA("B", 1_000_000_000f),
        MEGA("M", 1_000_000f),
        KILO("K", 1_000f),
        REGULAR("", 1);

        /**
         * Uses at most two fraction digits and no grouping, so 1234.567 becomes 1234.57 with the
         * locale's decimal mark.
         */
        private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance(NumberUtils.LOCALE);

        private final String suffix;
        private final float value;

        static {
            NUMBER_FORMAT.setMaximumFractionDigits(2);
            NUMBER_FORMAT.setGroupingUsed(false);
        }

        ValueFormatter(String suffix, float value) {
            this.suffix = suffix;
            this.value = value;
        }

        /**
         * For example, 2,500,000 fails TERA and GIGA, matches MEGA and prints 2.5M, while 999
         * matches no multiplier and is formatted plainly. Infinities are checked before the date
         * modes. A date mode turns every finite value into a date, and seconds mode wins if both
         * modes are set.
         */
        public static String format(float value, boolean secondsMode, boolean daysMode) {
            for (ValueFormatter formatter : values()) {
                if (value == Float.POSITIVE_INFINITY && formatter == INFINITY) return formatter.suffix;
                if (value == Float.NEGATIVE_INFINITY && formatter == NEGATIVE_INFINITY) return formatter.suffix;
                if (secondsMode && formatter == SECONDS_SINCE_EPOCH) {
                    // The value is read as whole seconds since the epoch in UTC; the cast drops
                    // any fraction.
                    return TimeFormatUtils.shortDateTimeFormat.format(LocalDateTime.ofEpochSecond((long) value, 0, ZoneOffset.UTC));
                }
                if (daysMode && formatter == DAYS_SINCE_EPOCH) {
                    return TimeFormatUtils.shortDateFormat.format(LocalDate.ofEpochDay((long) value));
                }
                if (Math.abs(value) >= formatter.value && formatter.value > 1) {
                    return NUMBER_FORMAT.format(value / formatter.value) + formatter.suffix;
                }
            }
            return NUMBER_FORMAT.format(value);
        }

        /**
         * Uppercasing accepts lowercase suffixes, so 2.5m parses as 2.5 times 1,000,000. An exact
         * infinity sign, with or without minus, maps to the matching infinity. Empty or unparsable
         * text, such as a lone minus, returns NaN, which callers treat as invalid.
         */
        public static float parse(String value) {
            if (value.isEmpty()) return Float.NaN;
            value = value.toUpperCase();
            for (ValueFormatter formatter : values()) {
                if (formatter.suffix.equals(value)) {
                    if (formatter == INFINITY) return Float.POSITIVE_INFINITY;
                    if (formatter == NEGATIVE_INFINITY) return Float.NEGATIVE_INFINITY;
                }
                if (!formatter.suffix.isEmpty() && value.endsWith(formatter.suffix)) {
                    value = value.substring(0, value.length() - formatter.suffix.length());
                    try {
                        return Float.parseFloat(value) * formatter.value;
                    } catch (NumberFormatException e) {
                        return Float.NaN;
                    }
                }
            }

            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException e) {
                return Float.NaN;
            }
        }
    }

    public OnRangeChangeListener rangeListener;

    public interface OnRangeChangeListener {
        void onRangeChanged(float from, float to);
    }

    public void setRangeListener(OnRangeChangeListener listener) {
        rangeListener = listener;
    }

    /**
     * Both inputs share the same filter and Enter handling, and each commits through its own apply
     * method.
     */
    public HistogramController(
            RangeSlider slider,
            HistogramView histogram,
            TextView singleLabel,
            EditText lowerInput,
            TextView lowerLabel,
            ViewGroup singleGroup,
            TextView upperSingleLabel,
            EditText upperInput,
            TextView upperLabel,
            ViewGroup rangeGroup) {

        this.slider = slider;
        this.histogram = histogram;
        this.singleLabel = singleLabel;
        this.lowerInput = lowerInput;
        this.lowerLabel = lowerLabel;
        this.singleGroup = singleGroup;
        this.upperSingleLabel = upperSingleLabel;
        this.upperInput = upperInput;
        this.upperLabel = upperLabel;
        this.rangeGroup = rangeGroup;

        activeTint = BaseUIUtil.getThemeColorStateList(slider.getContext(), ColorIds.activeTint);
        inactiveTint = BaseUIUtil.getThemeColorStateList(slider.getContext(), ColorIds.inactiveTint);

        setupInput(lowerInput, this::applyLowerInput);
        setupInput(upperInput, this::applyUpperInput);
    }

    /**
     * With forceLabel the text is blanked rather than set. In input mode a field is rewritten only
     * when its text differs and it lacks focus, so slider moves don't overwrite what the user is
     * typing.
     */
    public final void setInputText(boolean lower, String text, boolean forceLabel) {
        if (forceLabel) {
            setLabelText("", lower);
        } else if (useLabelViews) {
            getLabelFor(lower).setText(text);
        } else {
            EditText input = getInputFor(lower);
            if (!StringUtils.equals(input.getText().toString(), text) && !input.isFocused()) {
                input.setText(text);
            }
        }
    }

    /**
     * In single mode only the lower text is shown and the upper value is ignored.
     */
    public void updateLabels(float lower, float upper) {
        setInputText(true, formatValue(lower), allowEmpty && !lowerValid);
        if (isRange) {
            setInputText(false, formatValue(upper), allowEmpty && !upperValid);
        }
    }

    public final void setLabelText(String text, boolean lower) {
        if (useLabelViews) {
            getLabelFor(lower).setText(text);
        } else {
            getInputFor(lower).setText(text);
        }
    }

    /**
     * Stores from and to as given but hands the slider only clamped positions. The slider is moved
     * only when a stored value changed, while the histogram and text are refreshed either way.
     * Moving the slider fires onSliderChanged, which redraws without overwriting the stored
     * values. The return value tells the apply methods whether to notify.
     */
    public boolean setRange(float from, float to) {
        boolean fromDifferent = lowerValue != from;
        boolean toDifferent = upperValue != to;
        lowerValue = from;
        upperValue = to;
        float clampedFrom = clampPosition(from);

        float clampedTo;
        boolean updatedSlider = false;

        if (isRange) {
            clampedTo = clampPosition(to);
            if (fromDifferent || toDifferent) {
                slider.setValues(clampedFrom, clampedTo);
                updatedSlider = true;
            }
        } else {
            // In single mode the highlight runs from the thumb to the right end at 2n, and only a
            // change of the lower value moves the slider.
            clampedTo = 2 * histogramData.length;
            if (fromDifferent) {
                slider.setValues(clampedFrom);
                updatedSlider = true;
            }
        }
        histogram.setRange(clampedFrom, clampedTo);
        updateLabels(from, to);
        return updatedSlider;
    }

    /**
     * numberPattern is the filter's validity test. Enter or the Done action only clears focus; the
     * commit itself runs from the focus listener when focus is lost.
     */
    public final void setupInput(EditText input, Runnable onCommit) {
        int NO_SUGGESTIONS_FLAG = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        input.setRawInputType(NO_SUGGESTIONS_FLAG);
        input.setFilters(new InputFilter[]{new ValidatingInputFilter() {
            @Override
            public boolean isValid(String source) {
                return numberPattern.matcher(source).matches();
            }
        }});
        setupFocusListener(input, onCommit);
        input.setOnKeyListener((v, keyCode, event) -> onInputKey(input, v, keyCode, event));
        input.setOnEditorActionListener((v, actionId, event) -> onInputEditorAction(input, v, actionId, event));
    }

    /**
     * With bucket values 10, 20, 30 and bounds 0 and 40, the value 25 lies between 20 and 30 and
     * gives 2 * (1 + 0.5) + 1 = 4. The value 5 lies below the first bucket and gives 0.5, and 35
     * gives 5 + 0.5 = 5.5. An infinite bound pins values beyond the buckets to that end. NaN fails
     * every comparison and returns 0.
     */
    public final float valueToPosition(float value) {
        if (!hasData) return 0f;

        if (value < histogramData[0][0]) {
            if (minValue == Float.NEGATIVE_INFINITY) {
                return 0f;
            }
            if (histogramData[0][0] == minValue) {
                return 0f;
            }
            return (value - minValue) / (histogramData[0][0] - minValue);
        }

        if (histogramData[histogramData.length - 1][0] <= value) {
            if (maxValue == Float.POSITIVE_INFINITY) {
                return 2 * histogramData.length;
            }
            if (histogramData[histogramData.length - 1][0] == maxValue) {
                return 2 * histogramData.length;
            }
            return 2 * (histogramData.length - 1) + 1 + (value - histogramData[histogramData.length - 1][0]) / (maxValue - histogramData[histogramData.length - 1][0]);
        }

        for (int i = 1; i < histogramData.length; i++) {
            if (histogramData[i - 1][0] <= value && value < histogramData[i][0]) {
                return 2 * (i - 1 + (value - histogramData[i - 1][0]) / (histogramData[i][0] - histogramData[i - 1][0])) + 1;
            }
        }
        return 0;
    }

    /**
     * Keeps positions within 0 to 2n, or within 0 to 1 when there is no data.
     */
    public final float clampPosition(float value) {
        return Math.min(Math.max(valueToPosition(value), sliderFrom), sliderTo);
    }

    public boolean isLowerValid() {
        return lowerValid;
    }

    public boolean isUpperValid() {
        return upperValid;
    }

    /**
     * Only hides the keyboard when the text still equals the formatted lower value. Otherwise
     * unparsable text resets the lower bound to minValue, and parsed text is clamped to
     * minValue..upperValue: with upper 50, typing 2k gives 2000 and then 50. An unchanged result
     * only rewrites the field, blanking it if empty is allowed and the text was invalid. The
     * listener is called only when setRange moved the slider.
     */
    public final void applyLowerInput() {
        String inputText = lowerInput.getText().toString();
        String lowerText = formatValue(lowerValue);
        if (!StringUtils.equals(lowerText, inputText)) {
            float newValue = ValueFormatter.parse(inputText);
            lowerValid = !Float.isNaN(newValue);

            if (lowerValid) {
                newValue = newValue < minValue ? minValue : Math.min(upperValue, newValue);
            } else {
                newValue = minValue;
            }

            if (newValue != lowerValue) {
                if (setRange(newValue, upperValue)) {
                    if (rangeListener != null) {
                        rangeListener.onRangeChanged(lowerValue, upperValue);
                    }
                }
            } else {
                setInputText(true, lowerText, allowEmpty && !lowerValid);
            }
        }
        BaseUIUtil.hideKeyboardFromBinder(lowerInput.getContext(), lowerInput.getWindowToken());
    }

    /**
     * Mirrors applyLowerInput: parsed text is clamped to lowerValue..maxValue, and unparsable text
     * resets the upper bound to maxValue.
     */
    public final void applyUpperInput() {
        String inputText = upperInput.getText().toString();
        String upperText = formatValue(upperValue);
        if (!StringUtils.equals(upperText, inputText)) {
            float newValue = ValueFormatter.parse(inputText);
            upperValid = !Float.isNaN(newValue);

            if (upperValid) {
                newValue = maxValue < newValue ? maxValue : Math.max(lowerValue, newValue);
            } else {
                newValue = maxValue;
            }

            if (newValue != upperValue) {
                if (setRange(lowerValue, newValue)) {
                    if (rangeListener != null) {
                        rangeListener.onRangeChanged(lowerValue, upperValue);
                    }
                }
            } else {
                setInputText(false, upperText, allowEmpty && !upperValid);
            }
        }
        BaseUIUtil.hideKeyboardFromBinder(upperInput.getContext(), upperInput.getWindowToken());
    }

    public final String formatValue(float value) {
        return ValueFormatter.format(value, secondsMode, daysMode);
    }

    /**
     * Select-all is posted so that it runs after the focus change has been handled.
     */
    public static void onInputFocusChanged(EditText input, Runnable onCommit, View v, boolean hasFocus) {
        if (hasFocus) {
            input.post(input::selectAll);
        } else {
            onCommit.run();
        }
    }

    public static boolean onInputKey(EditText input, View v, int keyCode, KeyEvent event) {
        int action = event.getAction();
        if ((action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP)) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                input.clearFocus();
                return true;
            }
        }
        return false;
    }

    public static boolean onInputEditorAction(EditText input, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            input.clearFocus();
            return true;
        }
        return false;
    }

    public final void setupFocusListener(EditText input, Runnable onCommit) {
        input.setOnFocusChangeListener((v, hasFocus) -> onInputFocusChanged(input, onCommit, v, hasFocus));
    }

    public final EditText getInputFor(boolean lower) {
        return lower ? lowerInput : upperInput;
    }

    public final TextView getLabelFor(boolean lower) {
        return lower ? lowerLabel : upperLabel;
    }

    /**
     * setRange, updateValues and formatting read these flags, so the display follows a mode change
     * only once values are set again or the slider moves. Range mode colours the track between the
     * thumbs. Single mode colours the track after the thumb, which matches the histogram highlight
     * up to 2n.
     */
    public void configure(boolean range,
                          boolean lowerValid, boolean upperValid,
                          boolean secondsMode, boolean daysMode) {
        isRange = range;
        this.lowerValid = lowerValid;
        this.upperValid = upperValid;
        this.secondsMode = secondsMode;
        this.daysMode = daysMode;

        BaseUIUtil.setVisibleOrGoneAll(!isRange, singleLabel);
        BaseUIUtil.setVisibleOrGoneAll(isRange, upperSingleLabel);
        BaseUIUtil.setVisibleOrGoneAll(isRange, rangeGroup);
        BaseUIUtil.setVisibleOrGoneAll(true, singleGroup);

        slider.setTrackActiveTintList(isRange ? activeTint : inactiveTint);
        slider.setTrackInactiveTintList(isRange ? inactiveTint : activeTint);

        // Either date mode replaces the inputs with the labels.
        useLabelViews = this.secondsMode || this.daysMode;
        BaseUIUtil.setInvisibleOrVisibleAll(!useLabelViews, lowerInput);
        BaseUIUtil.setInvisibleOrVisibleAll(!useLabelViews, upperInput);
        BaseUIUtil.setVisibleOrGoneAll(useLabelViews, lowerLabel);
        BaseUIUtil.setVisibleOrGoneAll(useLabelViews, upperLabel);
    }

    /**
     * The range is reset to the full minValue..maxValue only if the slider already holds values,
     * and this happens before valueFrom and valueTo change. Listeners are cleared before being
     * added, so repeated calls don't stack them.
     */
    public void setData(float minValue, float[][] data, float maxValue, boolean allowEmpty) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        histogramData = data;
        this.allowEmpty = allowEmpty;
        histogram.setData(data);
        hasData = data.length > 0;
        sliderFrom = 0f;
        sliderTo = hasData ? (2 * data.length) : 1f;
        if (!slider.getValues().isEmpty()) {
            setRange(minValue, maxValue);
        }

        slider.setValueFrom(sliderFrom);
        slider.setValueTo(sliderTo);

        slider.clearOnSliderTouchListeners();
        slider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(RangeSlider slider) {
                // Dropping focus commits any pending text through the inputs' focus listeners
                // before the drag changes values.
                lowerInput.clearFocus();
                upperInput.clearFocus();
                BaseUIUtil.hideKeyboardFromBinder(lowerInput.getContext(), lowerInput.getWindowToken());
            }

            @Override
            public void onStopTrackingTouch(RangeSlider slider) {
                // Only a finished drag stores values and notifies the listener.
                updateValues(true);
            }
        });

        slider.clearOnChangeListeners();
        slider.addOnChangeListener(this::onSliderChanged);
    }

    /**
     * Every change, including those caused by setRange, only redraws and relabels.
     */
    public final void onSliderChanged(RangeSlider slider, float value, boolean fromUser) {
        updateValues(false);
    }

    public final void updateValues(boolean notifyListener) {
        List<Float> values = slider.getValues();
        float lower = values.get(0);
        float upper;
        float lowerValue = positionToValue(lower);
        float upperValue;

        if (isRange) {
            upper = values.get(1);
            upperValue = positionToValue(upper);
        } else {
            upper = histogramData.length * 2f;
            upperValue = maxValue;
        }
        if (notifyListener) {
            // A finished drag keeps its values; a slider moved by setRange keeps setRange's unclamped ones.
            this.lowerValue = lowerValue;
            this.upperValue = upperValue;
        }

        histogram.setRange(lower, upper);
        updateLabels(lowerValue, upperValue);

        if (notifyListener && rangeListener != null) {
            rangeListener.onRangeChanged(lowerValue, upperValue);
        }
    }

    /**
     * Inverse of valueToPosition. Without data every position maps to minValue, and an infinite
     * bound is returned as is for positions beyond the buckets on that side.
     */
    public final float positionToValue(float position) {
        if (!hasData) return minValue;

        float clampedPosition = position;
        int n = histogramData.length;
        // Undoes the 2i+1 mapping: position 4 gives 1.5, so i is 1 and t is 0.5, halfway from
        // bucket 1 to bucket 2.
        float posFloat = (clampedPosition - 1) / 2f;
        int i = (int) Math.floor(posFloat);
        float t = posFloat - i;

        if (posFloat < 0) {
            if (minValue == Float.NEGATIVE_INFINITY) {
                return Float.NEGATIVE_INFINITY;
            }
            float v0 = minValue;
            float v1 = histogramData[0][0];
            // Positions 0 to 1 leave t between 0.5 and 1, so t is rescaled to 0..1 between
            // minValue and the first bucket; position 0.5 gives t 0.75 and then 0.5.
            t = (t - 0.5f) * 2f;
            return v0 + t * (v1 - v0);
        } else {
            if (n - 1 <= posFloat) {
                if (maxValue == Float.POSITIVE_INFINITY) {
                    return Float.POSITIVE_INFINITY;
                }
                float v0 = histogramData[n - 1][0];
                float v1 = maxValue;
                // From position 2n-1 to 2n, t runs from 0 to 0.5, so doubling it spans the last
                // bucket to maxValue.
                t = t * 2f;
                return v0 + t * (v1 - v0);
            }
            float v0 = histogramData[i][0];
            float v1 = histogramData[i + 1][0];
            return v0 + t * (v1 - v0);
        }
    }
}
