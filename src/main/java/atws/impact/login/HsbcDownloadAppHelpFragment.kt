/*
 * Login help page about downloading the app. It reuses ImpactLoginHelpFragment with a fixed layout
 * and two button labels set at construction, and then fills the explanation text as HTML.
 */
package atws.impact.login

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import atws.app.R
import resources.StringResources

class HsbcDownloadAppHelpFragment : ImpactLoginHelpFragment() {
    init {
        // Set in init so the arguments exist before the base fragment reads them during its
        // lifecycle.
        arguments = ImpactLoginHelpFragment.createArguments(0, R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_DOWNLOAD_BUTTON_, 0, R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_DEMO_BUTTON_, R.layout.hsbc_login_help_downloadapp)
    }

    override fun onViewReady(view: View, bundle: Bundle?) {
        super.onViewReady(view, bundle)
        val explanationTextVIew = view.findViewById<TextView>(R.id.explanationTextView)
        if (explanationTextVIew != null) {
            // The argument is the literal text ${mobileTws}, escaped so Kotlin does not
            // interpolate it; the null check skips layouts that lack this view.
            var html = StringResources.getStringWithArgument(R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_EXPLANATION_4, "\${mobileTws}")
            val flags = Html.FROM_HTML_MODE_COMPACT
            val text = Html.fromHtml(html, flags)
            explanationTextVIew.text = text
        }
    }

    override fun getSubscriptionName(): String {
        return "HsbcDownloadAppHelpFragment"
    }
}
