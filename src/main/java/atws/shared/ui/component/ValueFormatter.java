/*
 * Turns numbers into display text with an optional Format, then fills an optional String.format
 * pattern with the result wrapped for bidirectional text. fromAttributes picks the Format from a
 * view's XML attributes, and formatOrBlank is the entry point that accepts null.
 */
package atws.shared.ui.component;

import app.logging.StringUtils;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import atws.shared.util.BaseUIUtil;

import java.text.Format;
import java.text.NumberFormat;

import app.resources.StyleableAttrs;

import utils.NumberUtils;

/**
 * The purpose of the formatter is to display a number consistently by using the format instance and pattern.
 */
public class ValueFormatter {
    public Format format;

    public ValueFormatter(Format format) {
        this.format = format;
    }

    public static ValueFormatter fromAttributes(FormattedTextView view, AttributeSet attrs) {
        // Stays null when the attributes are missing or the type string is unknown, and a null
        // format makes formatValue fall back to toString.
        NumberFormat format = null;
        if (attrs != null) {
            TypedArray a = view.getContext().obtainStyledAttributes(attrs, StyleableAttrs.valueFormatAttrs);
            try {
                String formatType = a.getString(StyleableAttrs.valueFormatType);
                if (StringUtils.isNotEmpty(formatType)) {
                    switch (formatType) {
                        case "cash":
                            format = NumberUtils.DEFAULT_FORMAT;
                            break;
                        case "simple":
                            format = NumberUtils.INTEGER_FORMAT;
                            break;
                    }
                }
            } finally {
                // Recycled in finally, so the TypedArray is released even if reading an attribute
                // throws.
                a.recycle();
            }
        }
        return new ValueFormatter(format);
    }

    public final String formatValue(Number value, String pattern) {
        String formattedValue;
        if (format != null) {
            formattedValue = format.format(value);
        } else {
            // value must not be null here; formatOrBlank handles the null case.
            formattedValue = value.toString();
        }
        if (StringUtils.isNotEmpty(pattern)) {
            // The pattern receives one argument, so a pattern of "(%s)" places the wrapped text
            // inside parentheses.
            formattedValue = String.format(pattern, BaseUIUtil.wrapWithBidi(formattedValue));
        }
        return formattedValue;
    }

    /**
     * @return value formatted using the specified pattern or an empty string if value is null
     */
    public CharSequence formatOrBlank(Number value, String pattern) {
        return value != null
                ? formatValue(value, pattern)
                : "";
    }
}
