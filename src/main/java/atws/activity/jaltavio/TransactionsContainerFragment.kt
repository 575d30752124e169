/*
 * Hosts the transfers web app fragment inside a container that also carries a login panel for
 * read-only sessions. The container supplies the layout, the id of the slot for the child, and a
 * TransactionsPresenter subscription. The login panel is shown when the host is ready, hidden just
 * before the child is shown, and set again on each resume from the auth store's read-only flag.
 * Its texts depend on the app type, and its login button asks the subscription to start a login.
 */
package atws.activity.jaltavio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuSupport
import control.AppType
import control.Control
import orders.view.TransactionsPresenter

class TransactionsContainerFragment : Gen2WebViewFragmentContainer<TransactionsPresenter>(), ConfigMenuSupport {

    /**
     * Inflates without attaching, fills the read-only texts and wires the login button through the
     * companion helper, which gets this fragment explicitly rather than the inflated view.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.transactions_container_fragment, container, false).apply {
            setReadOnlyTexts(findViewById<TextView>(R.id.read_only_header), findViewById<TextView>(R.id.read_only_text))
            findViewById<Button>(R.id.log_in).setOnClickListener { onLoginButtonClicked(this@TransactionsContainerFragment, it) }
        }
    }

    override fun createFragment(args: Bundle): Gen2WebViewFragment {
        return TransactionsWebappFragment().apply { setArguments(args) }
    }

    override val containerId = R.id.transactions_webapp_container

    /**
     * Pairs with onBeforeShow: this makes the login panel visible and refreshes its texts, while
     * onBeforeShow hides it again.
     */
    override fun onHostReady() {
        findViewById(R.id.login_container)?.visibility = View.VISIBLE
        setReadOnlyTexts(findViewById(R.id.read_only_header) as TextView?, findViewById(R.id.read_only_text) as TextView?)
    }

    override fun onBeforeShow() {
        findViewById(R.id.login_container)?.visibility = View.GONE
    }

    /**
     * Both views may be null and are then skipped. The impact app sets a header and a body
     * message; other apps set only the header and blank the body, so a message written earlier by
     * showAuthenticatePrompt does not stay.
     */
    private fun setReadOnlyTexts(headerTextView: TextView?,
                                 textView: TextView?) {
        if (AppType.impact()) {
            headerTextView?.setText(R.string.IMPACT_READ_ONLY_MODE)
            textView?.setText(R.string.IMPACT_LOG_IN_TO_VIEW_TRANSFERS)
        } else {
            headerTextView?.setText(R.string.LOG_IN_TO_VIEW_TRANSFERS)
            textView?.text = ""
        }
    }


    /**
     * Any extraData is ignored; the presenter is built from the key alone.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): TransactionsPresenter {
        return TransactionsPresenter(key)
    }

    override val fragmentTag = "TransactionsWebAppFragment"
    override fun getSubscriptionName() = "TransactionsContainerFragment"

    /**
     * Unlike setReadOnlyTexts, this casts the view as non-null, so the read_only_text view must
     * exist when it is called or the cast throws.
     */
    fun showAuthenticatePrompt() {
        (findViewById(R.id.read_only_text) as TextView).setText(R.string.PLEASE_AUTHENTICATE_TO_SEE_TRANSFERS)
    }

    /**
     * The read-only state can change while paused, so panel visibility is recomputed each time the
     * fragment resumes.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        findViewById(R.id.login_container)?.visibility = if (Control.getInstance().authStore().isReadOnlyMode()) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * If there is no subscription yet, the click does nothing.
         */
        fun onLoginButtonClicked(fragment: TransactionsContainerFragment, it: View) {
            fragment.subscription?.startLogin()
        }
    }
}
