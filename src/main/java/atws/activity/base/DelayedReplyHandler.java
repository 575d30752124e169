/*
 * One-shot FIX interceptor that holds back a matching message and injects its text again after
 * five seconds, on a separate thread.
 */
package atws.activity.base;

import control.Control;

import app.fix.AlertMessage;

import app.heartbeat.FixDispatcher;

public class DelayedReplyHandler
        implements FixDispatcher.MessageInterceptor
{
    public final DebugMenuActions outer;

    public DelayedReplyHandler(final DebugMenuActions outer)
    {
        this.outer = outer;
    }

    public static void sendDelayedReply(final String text)
    {
        try
        {
            // This pause runs on the thread started by handle; an interrupt ends it early, and the
            // text is still injected.
            Thread.sleep(5000);
        } catch (InterruptedException e)
        {}
        Control.getInstance().getConnection().getFixDispatcher().injectFixMessage(
                "" + text + "");
    }

    @Override
    public Boolean handle(final String tag, final String text, final AlertMessage parsedMessage)
    {
        // The handler removes itself before scheduling the reply, so it acts once and does not
        // hold back the injected text again; it returns true for the matched tag and null for any
        // other tag.
        if (tag.equals(""))
        {
            Control.getInstance().getConnection().getFixDispatcher().removeInterceptor(this);
            new Thread(() -> sendDelayedReply(text)).start();
            return true;
        } else
        {
            return null;
        }
    }
}
