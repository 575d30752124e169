/*
 * Sets up the HSBC "open app" help sheet. The init block passes its title, button and content
 * layout to the base help fragment as arguments. Once the view is ready, three text labels are
 * filled from formatted string resources.
 */
package atws.impact.login

import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.app.R
import resources.AndroidResources

internal class HsbcOpenAppHelpFragment : ImpactLoginHelpFragment() {

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        view.findViewById<TextView>(R.id.explanationTextView)?.let {
            // The format argument is the literal text ${mobileTws}; the escaped dollar sign stops
            // Kotlin from treating it as a template.
            it.text = AndroidResources.getFormattedString(R.string.HSBC_LOGIN_HELP_OPENAPP_EXPLANATION_2_, "\${mobileTws}")
        }
        view.findViewById<TextView>(R.id.step1LabelTextView)?.let {
            it.text = AndroidResources.getFormattedString(R.string.HSBC_LOGIN_HELP_OPENAPP_STEP_1_LABEL, "\${mobileTws}")
        }
        view.findViewById<TextView>(R.id.step2LabelTextView)?.let {
            it.text = AndroidResources.getFormattedString(R.string.HSBC_LOGIN_HELP_OPENAPP_STEP_2_LABEL_GENERAL, "\${mobileTws}")
        }
    }

    override fun getSubscriptionName(): String = "HsbcOpenAppHelpFragment"
    /**
     * Runs at construction, so the arguments are in place before the base fragment reads them.
     */
    init {
        arguments = createArguments(
            title = R.string.HSMC_LOGIN_HELP_OPENAPP_TITLE,
            primaryActionButton = R.string.HSBC_LOGIN_HELP_OPENAPP_BUTTON,
            content = R.layout.hsbc_login_help_openapp
        )
    }
}
