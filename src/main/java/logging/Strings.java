package logging;

import app.logging.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The app.logging.StringUtils checks, with the escaping of URL parameter values.
 */
public abstract class Strings extends StringUtils {

    /**
     * The value URL-encoded as UTF-8 ("a b&c" gives "a+b%26c"); null stays null.
     */
    public static String escape(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is missing", e);
        }
    }
}
