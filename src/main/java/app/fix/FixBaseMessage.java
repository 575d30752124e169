/*
 * Routes the FixUtils error hook of every message subclass to the shared FixErrorHandler.
 */
package app.fix;

import com.connection.fix.FixUtils;

public abstract class FixBaseMessage extends FixUtils {
    @Override
    public void handleError() {
        FixErrorHandler.notifyError();
    }
}
