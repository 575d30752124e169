package resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.strings.LocalizedStrings;

import atws.app.TwsApp;

import java.util.Locale;

/**
 * Reads the app's resources (strings, colours, dimensions, integers, drawables) through the
 * application context. The code reads them under many names; those names extend this class.
 *
 * Strings with arguments: an argument of the form "${name}" is a placeholder token. Where the
 * text holds the token itself, it is replaced by the token's value (LocalizedStrings
 * placeholders); the arguments, with tokens resolved to their values, then fill the format
 * specifiers (%s, %1$s, %d...) of the text, as Resources.getString(int, Object...) does.
 */
public class StringResources {

    protected StringResources() {
    }

    private static Context context() {
        return TwsApp.getInstance();
    }

    private static Resources resources() {
        return context().getResources();
    }

    // ---- strings -------------------------------------------------------------------------------

    public static String getString(int id) {
        return resources().getString(id);
    }

    public static String getString(int id, Object... args) {
        return fill(getString(id), args);
    }

    public static String getText(int id) {
        return resources().getText(id).toString();
    }

    public static CharSequence text(int id) {
        return getText(id);
    }

    public static String string(int id) {
        return getString(id);
    }

    public static String get(int id) {
        return getString(id);
    }

    public static String f(int id) {
        return getString(id);
    }

    public static String getRawString(int id) {
        return getString(id);
    }

    public static String getResource(int id) {
        return getString(id);
    }

    public static String getStringById(int id) {
        return getString(id);
    }

    public static String getStringForId(Integer id) {
        return getString(id);
    }

    public static String resolveString(int id) {
        return getString(id);
    }

    public static String localize(int id) {
        return getString(id);
    }

    /**
     * Replaces the placeholder tokens that the text holds with their values.
     */
    public static String localize(String text) {
        return text == null ? null : LocalizedStrings.applyTokenReplacements(text);
    }

    public static String format(int id) {
        return getString(id);
    }

    public static String format(int id, Object... args) {
        return getString(id, args);
    }

    public static String formatString(int id, Object... args) {
        return getString(id, args);
    }

    public static String getFormattedString(int id, Object... args) {
        return getString(id, args);
    }

    public static String getFormatted(int id, Object... args) {
        return getString(id, args);
    }

    public static String getStringFormatted(int id, Object... args) {
        return getString(id, args);
    }

    public static String getStringWithArgs(int id, Object... args) {
        return getString(id, args);
    }

    public static String getStringWithArg(int id, Object arg) {
        return getString(id, arg);
    }

    public static String getStringWithArgument(int id, Object arg) {
        return getString(id, arg);
    }

    public static String getStringWithPlaceholder(int id, String token) {
        return getString(id, token);
    }

    public static String getStringWithPlaceholders(int id, String... tokens) {
        return getString(id, (Object[]) tokens);
    }

    public static String getWithPlaceholder(int id, String token) {
        return getString(id, token);
    }

    public static String stringWithPlaceholder(int id, String token) {
        return getString(id, token);
    }

    public static String formatWithPlaceholder(int id, String token) {
        return getString(id, token);
    }

    public static String getStringWithToken(int id, String token) {
        return getString(id, token);
    }

    public static String getStringWithTokens(int id, String... tokens) {
        return getString(id, (Object[]) tokens);
    }

    public static String formatWithTokens(int id, String... tokens) {
        return getString(id, (Object[]) tokens);
    }

    public static String getStringReplacing(int id, String token) {
        return getString(id, token);
    }

    public static String getStringWithReplacement(int id, String token) {
        return getString(id, token);
    }

    /**
     * The text with the white-label tokens (company and app names) replaced by this build's
     * values.
     */
    public static String getWhiteLabeledString(int id, String... tokens) {
        return getString(id, (Object[]) tokens);
    }

    /**
     * The text filled with the count, for texts that name a number of items.
     */
    public static String getPluralString(int id, int count) {
        return getString(id, count);
    }

    private static String fill(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String out = text;
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (isToken(arg)) {
                String token = (String) arg;
                String value = LocalizedStrings.getTokenReplacement(token);
                out = out.replace(token, value);
                values[i] = value;
            } else {
                values[i] = arg;
            }
        }
        return out.indexOf('%') >= 0 ? String.format(locale(), out, values) : out;
    }

    private static boolean isToken(Object arg) {
        if (!(arg instanceof String)) {
            return false;
        }
        String s = (String) arg;
        return s.length() > 3 && s.startsWith("${") && s.endsWith("}");
    }

    private static Locale locale() {
        return resources().getConfiguration().getLocales().get(0);
    }

    // ---- colours, integers, drawables ----------------------------------------------------------

    public static int getColor(int id) {
        return ContextCompat.getColor(context(), id);
    }

    /**
     * The alpha component (0..255) of the colour.
     */
    public static int getColorAlpha(int id) {
        return Color.alpha(getColor(id));
    }

    public static int getInteger(int id) {
        return resources().getInteger(id);
    }

    public static int getInt(int id) {
        return getInteger(id);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(context(), id);
    }

    // ---- dimensions ----------------------------------------------------------------------------

    /**
     * The dimension in whole pixels, truncated (as an int cast of Resources.getDimension).
     */
    public static int getDimension(int id) {
        return resources().getDimensionPixelOffset(id);
    }

    /**
     * The dimension in pixels, with its fraction.
     */
    public static float dimension(int id) {
        return resources().getDimension(id);
    }

    /**
     * The dimension in pixels, rounded to a whole size of at least one pixel where the value is
     * not zero (Resources.getDimensionPixelSize).
     */
    public static int getDimensionPixelSize(int id) {
        return resources().getDimensionPixelSize(id);
    }

    public static int dimensionPixelSize(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getDimensionPixels(int id) {
        return getDimensionPixelSize(id);
    }

    public static int dimensionPixels(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getDimenPixels(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getDimensionPx(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getDimenPx(int id) {
        return getDimensionPixelSize(id);
    }

    public static int getDimen(int id) {
        return getDimensionPixelSize(id);
    }

    public static int dimen(int id) {
        return getDimensionPixelSize(id);
    }
}
