/*
 * Runs the customer effort score survey as a REST single-sign-on web app inside a bottom sheet,
 * with a subscription built from the trigger id read from the arguments in onCreateGuarded. When
 * the web app closes, or when the hosting sheet's dismiss button finds it idle, the fragment
 * refreshes the CES configuration and asks its parent, which must implement DismissListener, to
 * dismiss the sheet. The instance is retained across configuration changes, and its fragment logic
 * does not save state.
 */
package atws.activity.customereffortscore

import android.os.Bundle
import app.ces.CesWebSubscription
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentLogic
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import atws.util.UiUtil
import resources.StringResources
import app.ces.CesConfigManager
import melneno.WebAppType

class CustomerEffortScoreWebAppFragment : RestWebAppFragment<CesWebSubscription?>(),
        WebDrivenFragment.WebDrivenFragmentListener {
    /**
     * Set in onCreateGuarded; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var m_cesTrigger: String

    /**
     * Implemented by the hosting sheet, so this fragment can close the sheet without knowing its
     * concrete type.
     */
    interface DismissListener {
        public fun dismissSheet()
    }

    override fun getWebAppType(): WebAppType = WebAppType.RestApi_SSO

    override fun getContainerType(): WebDrivenFragment.WebAppContainerType = WebDrivenFragment.WebAppContainerType.BOTTOM_SHEET

    /**
     * The config refresh is skipped when the fragment has no context, but the dismissal is still
     * attempted.
     */
    override fun onWebAppClosed() {
        context?.let {
            CesConfigManager.fetchConfigs(it)
        }
        dismissAndNotify()
    }

    /**
     * notifyClient defaults to false, so onWebAppClosed dismisses silently; with true, the
     * submitted message appears only when the host activity is a BaseActivity.
     */
    fun dismissAndNotify(notifyClient: Boolean = false) {
        // A parent that is not a DismissListener makes this cast throw; only a missing parent
        // reaches the logged branch.
        val parentFragment = parentFragment as DismissListener?
        if (parentFragment != null) {
            parentFragment.dismissSheet()
            if (notifyClient) {
                val activity = activity
                if (activity is BaseActivity) {
                    UiUtil.showMessage(activity.rootView(), StringResources.getString(R.string.RESPONSE_SUBMITTED))
                }
            }
        } else {
            logger().err("CES webapp fragment's parent fragment is not available.")
        }
    }

    override fun getLayoutId(): Int = R.layout.scrolling_web_driven_layout

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Keeps this fragment object, and with it the trigger, across configuration changes.
        retainInstance = true
        // The !! throws when the launching sheet did not pass a trigger id.
        m_cesTrigger = requireArguments().getString("BUNDLE_KEY_TRIGGER_ID")!!
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        webAppParams: WebAppParams?,
    ): CesWebSubscription =
        CesWebSubscription(key, m_cesTrigger)

    fun closeIfIdle() {
        // A busy web app keeps the sheet open, so a dismiss tap during a request is ignored.
        if (!isBusy()) {
            onWebAppClosed()
        }
    }

    override fun createCallback(): BaseFragmentLogic =
        object : WebAppFragmentListener(this@CustomerEffortScoreWebAppFragment, fragmentState()) {
            // Turns off state saving for this web app's fragment logic.
            override fun shouldSaveState(): Boolean = false
        }

    override fun getTrackingName(): String = "CustomerEffortScoreWebAppFragment"
}
