/*
 * A retained fragment that shows a Gen2WebViewFragment in a child container and drives a
 * LoginActionHandler subscription. showUrl posts to the UI thread, and showFragment then calls
 * onBeforeShow, stores the params in the container's arguments under a fixed key, builds the child
 * through createFragment and swaps it into containerId under fragmentTag. A process-wide
 * reloadPending flag, set by markReloadPending and cleared by reset or by a resume, makes the next
 * resume restart a subscription that is not subscribed. Activity results go to the current child.
 */
package atws.activity.melneno.restapiwebapp.am

import android.content.Intent
import android.os.Bundle
import atws.activity.base.BaseFragment
import atws.shared.web.WebAppParams
import java.util.concurrent.atomic.AtomicBoolean
import webview.LoginActionHandler

abstract class Gen2WebViewFragmentContainer<T : LoginActionHandler>
    : BaseFragment<T>() {
    var fragment: Gen2WebViewFragment? = null

    abstract val fragmentTag: String

    abstract val containerId: Int

    public override fun onCreateGuarded2(bundle: Bundle?) {
        // Retaining the instance keeps the fragment field and the subscription across
        // configuration changes.
        setRetainInstance(true)
        getOrCreateSubscription()
    }

    public override fun onReleaseResources() {
        super.onReleaseResources()
        (subscription as LoginActionHandler?)?.onFragmentReleased()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // A pending reload restarts the subscription once it is no longer subscribed
        if (reloadPending.get()) {
            (subscription as LoginActionHandler?)?.let {
                // If the handler is still subscribed, the flag stays set, so a later resume tries
                // again.
                if (!it.isSubscribed()) {
                    startSubscription()
                    reloadPending.set(false)
                }
            }
        }
    }

    open fun createFragment(args: Bundle): Gen2WebViewFragment {
        return Gen2WebViewFragment().apply { arguments = args }
    }

    open fun onBeforeShow() {}

    fun startSubscription() {
        (subscription as LoginActionHandler?)?.onSubscriptionRequested()
    }

    fun showUrl(dataHolder: WebAppParams) {
        postToUi { showFragment(this@Gen2WebViewFragmentContainer, dataHolder) }
    }

    open fun onHostReady() {}

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        fragment?.onActivityResult2(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Lives in the companion, so one flag is shared by every container in the process.
         */
        val reloadPending: AtomicBoolean = AtomicBoolean(false)

        fun markReloadPending() {
            reloadPending.set(true)
        }

        /**
         * Clears a pending reload.
         */
        fun reset() {
            reloadPending.set(false)
        }

        private fun showFragment(container: Gen2WebViewFragmentContainer<*>, params: WebAppParams) {
            container.onBeforeShow()

            // When the container already has arguments, the params are written into that same
            // bundle, which is then handed to the child.
            val args = container.arguments ?: Bundle()
            args.putParcelable("atws.activity.webapp.url.data", params)

            container.fragment = container.createFragment(args)

            // replace drops any earlier child in containerId; commit schedules the transaction
            // rather than running it at once.
            container.childFragmentManager.beginTransaction()
                .replace(container.containerId, container.fragment!!, container.fragmentTag)
                .commit()
        }
    }
}
