/*
 * Thread, named after the given message, that waits five seconds and then hands the stored
 * AlertMessage to the live connection's FixDispatcher for processing.
 */
package atws.activity.base;

import control.Control;

import app.fix.AlertMessage;

public class DelayedRequestThread extends Thread
{
    public final DebugMenuActions outer;
    private final AlertMessage actionMonitor;

    public DelayedRequestThread(DebugMenuActions outer, String message, AlertMessage action)
    {
        super(message);
        this.outer = outer;
        this.actionMonitor = action;
    }

    @Override
    public void run()
    {
        try
        {
            Thread.sleep(5000);
        } catch (InterruptedException e) {}

        // Also reached after an interrupted sleep, only sooner.
        Control.getInstance().getConnection().getFixDispatcher().processFixMessage(actionMonitor);
    }
}
