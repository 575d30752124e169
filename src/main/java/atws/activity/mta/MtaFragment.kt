/*
 * Hosts the trading assistant alert screen and hands nearly all of its behaviour to an
 * AlertIntroPresenter that is created in onViewReady. The presenter gets this fragment as its
 * ViewHost and the fragment's MtaAlertsSubscription, cast to DialogHost, as its dialog side.
 * Lifecycle hooks are forwarded to it: shown calls onShow, hidden calls persist, refreshed calls
 * applyCurrentAlert, and release calls reset. Until onViewReady runs, the presenter is null, so
 * every forwarded call does nothing.
 */
package atws.activity.mta

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.alert.AlertInfo
import app.alerts.ui.AlertIntroPresenter
import app.alerts.ui.DialogHost
import app.alerts.ui.ViewHost
import app.mta2.MtaAlertsSubscription

import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.main.RootContainerActivity
import atws.activity.navmenu.NavMenuHandler
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil

import resources.ResourceUtil

class MtaFragment : BaseFragment<MtaAlertsSubscription>(), ViewHost, RootContainerActivity.RootContainerFragment, ConfigMenuSupport {

    /**
     * Stays null until onViewReady, so every use goes through a safe call.
     */
    private var presenter: AlertIntroPresenter? = null

    override fun onFragmentShown() {
        presenter?.onShow()
    }

    override fun onCreateGuarded2(bundle: Bundle?) = Unit

    /**
     * Reuses an existing rootView instead of inflating a second copy of the layout.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View =
            rootView ?: inflater.inflate(R.layout.mta, container, false)

    override fun onReleaseResources() {
        super.onReleaseResources()
        presenter?.reset()
        activity?.let { BaseUIUtil.hideKeyboard(it) }
    }

    override fun shouldShowMenu(): Boolean = isDeviceAllowed

    override fun onRefreshed() {
        presenter?.applyCurrentAlert()
        super.onRefreshed()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        presenter?.view?.requestFocus()
    }

    override fun saveState(bundle: Bundle) {
        super.saveState(bundle)
        presenter?.onSaveState(bundle)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // The anonymous subclass replaces onAlertDismissed so that dismissing the alert leaves the
        // screen through the navigation menu; dismissView also reaches this override.
        presenter = object: AlertIntroPresenter(this, getPresenter()) {
            override fun onAlertDismissed() {
                // This assumes the host activity is a BaseActivity, because the cast below throws
                // for any other host.
                val host = this@MtaFragment.hostActivity
                if (host != null) {
                    // opens navigation menu item 4 from the hosting activity
                    NavMenuHandler.handleBack(4, host, (host as BaseActivity).getNavMenuHost())
                }
            }
        }
        // Shows the back arrow only when the "open_in_root" argument is false or missing while
        // arguments exist. Bundle.getBoolean returns false for an absent key, so the true default
        // applies only when arguments is null.
        parentListener?.setNavDrawable(if (canNavigateAwayFromFragment()) TwsToolbar.defaultNavDrawable() else TwsToolbar.NavDefaultDrawable.BACK)
    }

    override fun handleRunnable(runnable: Runnable?): Boolean {
        // The runnable runs only when the presenter's checkAlert returns true. The method still
        // returns true in every case, which reports the runnable as handled even when it did not
        // run.
        if (presenter?.checkAlert(false, runnable) == true) {
            runnable?.run()
        }
        return true
    }

    /**
     * Runs the action once the presenter lets the screen go (as handleRunnable).
     */
    fun postWhenReady(action: Runnable) {
        handleRunnable(action)
    }

    /** The alert was saved: the panel shows it again. */
    override fun refreshView() {
        presenter?.applyCurrentAlert()
    }

    /** Leaves the screen as a dismissed alert does. */
    override fun dismissView() {
        presenter?.onAlertDismissed()
    }

    override fun isFeedbackHidden() = false

    override fun getTitle(): String = ResourceUtil.getString(R.string.TRADING_ASSISTANT)

    override fun canNavigateAwayFromFragment(): Boolean = arguments?.getBoolean("open_in_root") ?: true

    override fun isDrawerAllowed(): Boolean = false

    override fun shouldWrapView(): Boolean = false

    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg args: Any): MtaAlertsSubscription = MtaAlertsSubscription(subscriptionKey)

    override fun showAlert(alertInfo: AlertInfo?) {
        presenter?.showAlertState(alertInfo, true)
    }

    /**
     * The subscription must implement DialogHost, otherwise this cast throws.
     */
    override fun getPresenter(): DialogHost = super.getOrCreateSubscription() as DialogHost

    override fun openAddCondition() {
        presenter?.launchSelector()
    }

    /**
     * With no presenter, the key is reported as unhandled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = presenter?.onKeyDown(keyCode) ?: false

    override fun onFragmentHidden() {
        presenter?.persist()
    }

    /**
     * Falls back to BaseFragment's dialog when there is no presenter or when the presenter returns
     * null for this type. The super<BaseFragment> qualifier picks that implementation among the
     * supertypes.
     */
    override fun createDialog(dialogType: Int, dialogValues: Bundle?, context: Activity): Dialog? = presenter?.onCreateDialog(dialogType, context)
            ?: super<BaseFragment>.createDialog(dialogType, dialogValues, context)

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun loggerName() = "MtaFragment"
}
