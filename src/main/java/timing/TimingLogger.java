package timing;

import app.logging.Logger;

/**
 * The logger of the key store code.
 */
public interface TimingLogger extends Logger {
}
