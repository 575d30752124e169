/*
 * A CommandListener that also takes an AlertMessage through its onResult method.
 */
package app.events;

import app.commands.CommandListener;
import app.fix.AlertMessage;

public interface TaskListener extends CommandListener {
    void onResult(AlertMessage alertMessage);
}
