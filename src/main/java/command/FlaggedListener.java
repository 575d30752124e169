package command;

import app.commands.CommandListener;

/**
 * A listener whose messages carry flags (the portfolio subscriptions).
 */
public interface FlaggedListener extends CommandListener {
}
