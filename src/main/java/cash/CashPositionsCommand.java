package cash;

import app.callbacks.DataCallback;

/**
 * Processor of the cash positions ("CP") the server sends unasked: FixDispatcher hands each such
 * message to the registered one (handle).
 */
public abstract class CashPositionsCommand implements DataCallback {
}
