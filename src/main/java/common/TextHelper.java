package common;

import app.logging.StringUtils;

/**
 * The app.logging.StringUtils checks under the name their callers import.
 */
public abstract class TextHelper extends StringUtils {
}
