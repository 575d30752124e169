/*
 * FyiCounterHandler that ignores login state events and never shows an FYI, since tryShowFyi
 * always returns false.
 */
package app.webapp.handler;

import app.session.SessionEvent;

import android.app.Activity;

import atws.shared.app.FyiCounterHandler;

public class DefaultAppHandler extends FyiCounterHandler {

    @Override
    public void onLoginState(SessionEvent evt) {

    }

    @Override
    public boolean tryShowFyi(Activity activity) {
        return false;
    }

}
