/*
 * Debug dialog that arms a RedirectLoginHandler with the typed URL through
 * FixDispatcher.addPendingInterceptor and tells the user to log in.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.heartbeat.FixDispatcher;

public class SimulatedRedirectAction extends DebugMenuActions.InputDialog
{
    public final DebugMenuActions outer;
    private final Activity activity;

    public SimulatedRedirectAction(final DebugMenuActions outer, final Context title, final String context,
            final String message, final String data, final Activity intent)
    {
        super(title, context, message, data);
        this.outer = outer;
        this.activity = intent;
    }

    @Override
    public void onInputConfirmed(final String inputText)
    {
        // The handler is only registered here; the redirect happens later, when the handler's
        // watched message arrives.
        FixDispatcher.addPendingInterceptor(new RedirectLoginHandler(this, inputText));
        Toast.makeText(activity, String.format("Simulated redirect to \"%s\", do login.", inputText), Toast.LENGTH_SHORT).show();
    }
}
