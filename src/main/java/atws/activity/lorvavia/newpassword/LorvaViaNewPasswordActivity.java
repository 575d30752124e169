/*
 * Opens the new-password screen from an ACTION_VIEW Intent, taking the session ID from the data
 * URI's path with one leading slash removed, and passes it to LorvaViaNewPasswordHostFragment in
 * its arguments.
 */
package atws.activity.lorvavia.newpassword;

import android.content.Intent;

import app.lorvavia2.LorvaViaBaseActivity;

import utils.CommonUtils2;

public class LorvaViaNewPasswordActivity extends LorvaViaBaseActivity
{

    @Override
    public LorvaViaNewPasswordHostFragment createHostFragment()
    {
        Intent intent = getIntent();
        String sessionId = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            sessionId = intent.getData().getPath();
            // Example: a path of "/abc" gives the session ID "abc"; a path without a leading slash
            // is used as is after a warning.
            if (!sessionId.isEmpty() && sessionId.charAt(0) == '/') {
                sessionId = sessionId.substring(1);
            } else {
                log.warning("LorvaViaNewPasswordActivity is started and received \"path\" (" + sessionId + ") doesn't start with \"/\" character. Use \"path\" as is for \"session ID\".");
            }
        } else {
            // finish() is called, but the host fragment is still built below, with a null session
            // ID.
            CommonUtils2.logError("LorvaViaNewPasswordActivity has been started without Intent.ACTION_VIEW.");
            finish();
        }

        LorvaViaNewPasswordHostFragment hostFragment = new LorvaViaNewPasswordHostFragment();
        hostFragment.setArguments(LorvaViaNewPasswordHostFragment.createArguments(sessionId));
        return hostFragment;
    }

    @Override
    public boolean isLorvaViaEnabled() {
        return true;
    }

    @Override
    public String getSubscriptionName()
    {
        return "LorvaViaNewPasswordActivity";
    }
}
