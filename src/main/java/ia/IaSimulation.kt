package ia

import android.app.Activity
import android.content.Context
import app.nav.AppFacade
import app.sso.SsoAuthenticator
import control.Control
import ssoserver.SsoAction

/**
 * The Interactive Advisors simulation of the navigation menu: the account management page where the
 * user tries an advisor's portfolio, opened through SSO.
 */
object IaSimulation {

    private val IA_SIMULATION = SsoAction("IA_SIMULATION", "AM.LOGIN")

    /** The session shows the demo advisor portfolios: the demo login. */
    @JvmStatic
    val simulationMode: Boolean
        get() = Control.isDemoMode()

    @JvmStatic
    fun open(context: Context) {
        SsoAuthenticator.openSsoByType(context, IA_SIMULATION)
    }

    /** The Interactive Advisors screen, from a button of the portfolio. */
    @JvmStatic
    fun showIaScreen(context: Context) = open(context)

    /**
     * Opens the page of the advisor model on the screen the user is on.
     */
    @JvmStatic
    fun openSimulation(modelId: String?) = manageModel(modelId)

    /** Opens the page of the advisor model, where the user invests in it. */
    @JvmStatic
    fun invest(modelId: String?) = manageModel(modelId)

    /**
     * Opens the page where the user manages the advisor model, on the screen the user is on.
     */
    @JvmStatic
    fun manageModel(modelId: String?) {
        val activity: Activity? = AppFacade.getTopActivity()
        if (activity != null) {
            val action = SsoAction("IA_SIMULATION", "AM.LOGIN").addParams(java.util.Collections.singletonMap("model", modelId))
            SsoAuthenticator.openSsoByType(activity, action)
        }
    }
}
