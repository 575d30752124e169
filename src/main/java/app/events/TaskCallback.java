/*
 * A CommandListener that also receives an AlertMessage through onResult.
 */
package app.events;

import app.commands.CommandListener;
import app.fix.AlertMessage;

public interface TaskCallback extends CommandListener {
    void onResult(AlertMessage alertMessage);
}
