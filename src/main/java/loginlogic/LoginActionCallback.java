package loginlogic;

import android.app.Activity;
import android.widget.Toast;

import app.locale.BaseLoginActLogic;

import login.LoginManager;

/**
 * Hears whether the login that the partner login button requested could start. A login that
 * could not start is told to the user on the login screen; one that started goes on through the
 * login subscription like any other.
 */
public class LoginActionCallback implements LoginManager.Callback {

    private final BaseLoginActLogic m_loginLogic;

    public LoginActionCallback(BaseLoginActLogic loginLogic) {
        m_loginLogic = loginLogic;
    }

    @Override
    public void onLoginStarted() {
        BaseLoginActLogic.getLog().info("Partner login started", true);
    }

    @Override
    public void onLoginFailed(String reason) {
        BaseLoginActLogic.getLog().warning("Partner login could not start: " + reason);
        Activity activity = m_loginLogic.activity.getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> Toast.makeText(activity, reason, Toast.LENGTH_LONG).show());
        }
    }
}
