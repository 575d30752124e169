/*
 * One-shot FIX interceptor set up by SimulatedRedirectAction: when the watched tag arrives, it
 * takes that message and injects a login message carrying the URL the user typed.
 */
package atws.activity.base;

import control.Control;

import app.fix.AlertMessage;

import app.heartbeat.FixDispatcher;

public class RedirectLoginHandler
        implements FixDispatcher.MessageInterceptor
{
    public final SimulatedRedirectAction redirectAction;
    private final String targetUrl;

    public RedirectLoginHandler(SimulatedRedirectAction redirectAction, String input)
    {
        this.redirectAction = redirectAction;
        // The URL from the dialog, used as typed with no trimming.
        targetUrl = input;
    }

    @Override
    public Boolean handle(String tag, String text, final AlertMessage parsedMessage)
    {
        if ("".equals(tag))
        {
            // remove interceptor for "once" like behaviour
            Control.getInstance().getConnection().getFixDispatcher().removeInterceptor(this);

            // dummy redirect /login message
            final String dummyLogin = "" + targetUrl;
            // The interceptor is removed before this injection, so the injected message is not
            // caught by this handler.
            Control.getInstance().getConnection().getFixDispatcher().injectFixMessage(dummyLogin);

            return true;
        } else
        {
            return null;
        }
    }
}
