package utils;

import app.logging.Logger;

/**
 * The logger a web app subscription hands out for its own messages.
 */
public interface Logger2 extends Logger {
}
