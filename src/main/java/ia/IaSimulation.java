package ia;

import android.content.Context;

import app.sso.SsoAuthenticator;

import ssoserver.SsoAction;

/**
 * The Interactive Advisors simulation of the navigation menu: the account management page where the
 * user tries an advisor's portfolio, opened through SSO.
 */
public final class IaSimulation {

    private static final SsoAction IA_SIMULATION = new SsoAction("IA_SIMULATION", "AM.LOGIN");

    private IaSimulation() {
    }

    public static void open(Context context) {
        SsoAuthenticator.openSsoByType(context, IA_SIMULATION);
    }
}
