/*
 * Login screen that gives BaseLoginActivity2 its layout, a LoginForm controller bound to the paper
 * FAQ button and divider ids, and a way to show the version text. The toolbar's navigation view
 * acts as a back action.
 */
package atws.activity.login

import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.TwsToolbar
import app.locale.LoginForm

class FullAccessLoginActivity : BaseLoginActivity2() {

    override fun setVersionText(text: CharSequence?) {
        (findViewById<View>(R.id.text_version) as TextView).text = text
    }

    override fun getLayoutResId() = R.layout.login_rtao

    override fun createLoginController() = LoginForm(this, R.id.paperFaqButton, R.id.paperFaqDivider)

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        // The toolbar and its navigation view are both optional; if either is missing, no back
        // handler is installed.
        findViewById<TwsToolbar>(R.id.twsToolbar0)?.apply {
            getNavigationView()?.setOnClickListener { onNavigationClicked(this@FullAccessLoginActivity, it) }
        }
    }

    override fun getSubscriptionName() = "FullAccessLoginActivity"

    companion object {
        fun onNavigationClicked(activity: FullAccessLoginActivity, view: View) {
            activity.onBackPressed()
        }
    }
}
