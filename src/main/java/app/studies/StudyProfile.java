package app.studies;

import java.text.MessageFormat;

import app.logging.StringUtils;

/**
 * Turns a contract symbol into the label shown for it. The session keeps one profile for all
 * records; a record whose server message carries its own format pattern gets a profile of its own,
 * built on the session's. The pattern is a {@link MessageFormat} pattern where {0} stands for the
 * symbol and {1} for the label style; a profile without a pattern passes the symbol to its base,
 * and the session profile shows the symbol as it is.
 */
public class StudyProfile {

    public final StudyProfile base;
    public final String pattern;

    public StudyProfile() {
        this(null, null);
    }

    public StudyProfile(StudyProfile base, String pattern) {
        this.base = base;
        this.pattern = pattern;
    }

    public String format(String symbol, int style) {
        if (StringUtils.isEmpty(pattern)) {
            return base != null ? base.format(symbol, style) : symbol;
        }
        try {
            return MessageFormat.format(pattern, symbol, style);
        } catch (IllegalArgumentException e) {
            // a pattern the formatter cannot read shows the symbol the way the base would
            return base != null ? base.format(symbol, style) : symbol;
        }
    }

    @Override
    public String toString() {
        return "StudyProfile[" + pattern + "]";
    }
}
