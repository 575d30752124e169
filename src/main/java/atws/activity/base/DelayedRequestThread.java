package atws.activity.base;

import control.Control;

import fix.DebitCardEntry;

public class DelayedRequestThread extends Thread
{
    public final SimpleMenuListAdapterVerbose outer;
    private final DebitCardEntry actionMonitor;

    public DelayedRequestThread(SimpleMenuListAdapterVerbose outer, String message, DebitCardEntry action)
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

        Control.getInstance().getConnection().getFixDispatcher().processFixMessage(actionMonitor);
    }
}
