package logging;

import app.logging.StringUtils;

/**
 * The app.logging.StringUtils checks under the name their callers import.
 */
public abstract class StringChecks extends StringUtils {
}
