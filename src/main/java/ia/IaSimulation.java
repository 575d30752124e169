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

    /**
     * Opens the page of the advisor model on the screen the user is on.
     */
    public static void openSimulation(String modelId) {
        manageModel(modelId);
    }

    /**
     * Opens the page where the user manages the advisor model, on the screen the user is on.
     */
    public static void manageModel(String modelId) {
        android.app.Activity activity = app.nav.AppFacade.getTopActivity();
        if (activity != null) {
            SsoAction action = new SsoAction("IA_SIMULATION", "AM.LOGIN").addParams(java.util.Collections.singletonMap("model", modelId));
            SsoAuthenticator.openSsoByType(activity, action);
        }
    }
}
