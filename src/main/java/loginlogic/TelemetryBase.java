package loginlogic;

import app.attrs.Client;

import atws.impact.login.ImpactLoginHelpFragment;

import control.Telemetry;

import login.LoginManager;

/**
 * Hears whether the login that the login help screen requested could start, and records the
 * outcome in the app's telemetry log. A login that could not start leaves the help screen open
 * with its other actions.
 */
public class TelemetryBase implements LoginManager.Callback {

    public TelemetryBase(ImpactLoginHelpFragment.Listener listener, Client client) {
    }

    @Override
    public void onLoginStarted() {
        Telemetry.record("Login help: login started");
    }

    @Override
    public void onLoginFailed(String reason) {
        Telemetry.record("Login help: login could not start: " + reason);
    }
}
