/*
 * Debug dialog that sets the shared SsoAuthenticator.cacheTimeoutMs from a number of minutes and
 * shows the stored value back in minutes, warning that a relogin is required.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import app.sso.SsoAuthenticator;

import utils.NumberUtils;

public class WebAppSsoTimeoutAction extends DebugMenuActions.InputDialog
{
    public final DebugMenuActions outer;
    private final Activity activity;

    public WebAppSsoTimeoutAction(final DebugMenuActions outer, final Context context, final String title,
            final String expirationMinutes, final String inputField, final Activity activity)
    {
        super(context, title, expirationMinutes, inputField);
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void onInputConfirmed(final String input)
    {
        final long timeoutMins = NumberUtils.parseLong(input);
        // Minutes are stored as milliseconds, so 30 becomes 1,800,000; the toast converts the
        // field back, so it reports what was actually stored.
        SsoAuthenticator.cacheTimeoutMs = TimeUnit.MINUTES.toMillis(timeoutMins);
        Toast.makeText(activity, String.format("Now WEB_APP_ACTION SSO expiration time-out is \"%s\" minutes. Relogin is required.",
                TimeUnit.MILLISECONDS.toMinutes(SsoAuthenticator.cacheTimeoutMs)),
                Toast.LENGTH_SHORT).show();
    }
}
