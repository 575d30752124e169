package strings;

import app.logging.StringUtils;

/**
 * The string checks of StringUtils under the name its callers use.
 */
public final class StrUtil extends StringUtils {

    private StrUtil() {
    }
}
