/*
 * Hosts the currency converter flow and switches between its screens: target picker, source
 * picker, conversion and post-trade. It holds one ImpactCurrencyConverterSubscription, reused from
 * retained state or created on first access. scheduleRoute chooses the screen from that
 * subscription's state. Dialog handling is delegated to ImpactConverterDialogController, which
 * receives the activity's create, resume, pause and destroy events. The fx_from and fx_currency
 * intent extras choose the first screen and a currency to preset when the subscription completes.
 */
package atws.impact.converter

import currency.Currency2
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.logging.Logger
import atws.app.R
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.FragmentHostActivity
import atws.activity.converter.ConverterSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import androidx.fragment.app.FragmentActivity
import control.Control
import order.state.OrderPreviewSession
import utils.PrivacyModeSnackbar

class ImpactCurrencyConverterActivity : FragmentHostActivity(), ImpactConverterDialogController.Host {

    /**
     * Filled by getSubscription4; onCreateDialog and showConvertFragment use it only if it has
     * already been filled, otherwise they get null or skip.
     */
    private var _subscription: ImpactCurrencyConverterSubscription? = null

    val controller = ImpactConverterDialogController(this)

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // Assigned before the super call, so it already holds IMPACT while the base setup runs.
        containerType = BaseActivity.ContainerType.IMPACT

        super.onCreateContent(savedInstanceState)

        // The controller gets the saved state only after the base content has been created.
        controller.updateFreshStart(savedInstanceState)
    }

    override fun isSplitLayoutEnabled() = false

    override fun clearToolbar() {
        // Intentionally empty.
    }

    override fun onBeforeDestroy() {
        // The controller is torn down before the base class's own teardown.
        controller.onDestroy()
        super.onBeforeDestroy()
    }

    override fun createMainFragment(): ImpactConverterBaseFragment = when {
        // fx_from defaults to true, so only an explicit false opens the source picker; a missing
        // extra opens the target picker.
        !intent.getBooleanExtra("atws.converter.fx_from", true) -> ImpactConverterFromFragment()
        else -> ImpactConverterToFragment()
    }

    override fun onFragmentsChanged() {
        (mainFragment as ImpactConverterBaseFragment?)?.let {
            title = it.subtitle2
            // With a collapsible allocation holder, the fragment's own toolbar behavior and
            // keep-alive flag apply; otherwise there is no toolbar behavior and no flag.
            val collapsible = Control.getInstance().allocationHolder.isCollapsible
            if (collapsible) {
                applyToolbarBehavior(it.toolbarBehavior, true, it.keepAliveFlag)
            } else {
                applyToolbarBehavior(BaseFragmentActivity.ToolbarBehavior.NONE, true, null)
            }
        }
    }

    override fun isImpactApp() = false

    override fun getHeaderLayoutRes(): Int {
        // Uses the same collapsible check as onFragmentsChanged, so the header layout matches the
        // toolbar behavior.
        return if (Control.getInstance().allocationHolder.isCollapsible) {
            R.layout.window_title_impact_simple_collapsible_noprivacy
        } else {
            R.layout.impact_window_title_account_chooser_no_privacy
        }
    }

    override fun isThemeable() = true

    override fun getSubscriptionName() = "ImpactCurrencyConverterActivity"

    override fun logger(): Logger = super.logger()

    override fun onResumeSetup() {
        super.onResumeSetup()
        controller.attachDefaultDialogs()

        val dialog = supportFragmentManager.findFragmentByTag("AccountBottomSheetDialogFragment")
        // The snackbar is anchored inside the account bottom sheet when that dialog is present
        // with a view; otherwise it uses the root coordinator.
        PrivacyModeSnackbar().showInActivity(this, dialog?.view?.findViewById<View>(R.id.impact_acc_dialog_container) ?: rootView2.findViewById<View>(R.id.coordinator))
    }

    override fun onCreateDialog(dialogId: Int): Dialog? = when (dialogId) {
        // Dialog IDs 13 and 16 come from the subscription and are null until the subscription
        // exists.
        13 -> _subscription?.priceDialog
        16 -> _subscription?.errorDialog
        else -> super.onCreateDialog(dialogId)
    }

    // Reuses the retained subscription if there is one, otherwise creates a new one.
    override fun getSubscription4(): ImpactCurrencyConverterSubscription {
        if (_subscription == null) {
            val subscription = currentSubscription
            if (subscription != null) {
                // The cast throws if the retained subscription is of another type.
                _subscription = subscription as ImpactCurrencyConverterSubscription
            }
        }
        if (_subscription == null) {
            _subscription = ImpactCurrencyConverterSubscription(subscriptionCallbacks)
        }
        return _subscription!!
    }

    fun detachPresenter() {
        // Detaching consists only of asking the controller to refresh its dialogs.
        controller.refreshDialogs()
    }

    override fun onNavMenuClick(v: View?) {
        onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        controller.onPause()
    }

    fun showConvertFragment() {
        val f = mainFragment as ImpactConverterBaseFragment?
        if (f?.conversionType != ImpactConverterBaseFragment.Type.CONVERT) {
            // Amounts are cleared each time the conversion screen is entered from a different
            // screen; if it is already showing, nothing happens.
            _subscription?.clearAmounts()
            changeFragmentInternal(ImpactConverterFragment::class.java, null, true)
        }
    }

    fun showFromFragment() {
        val f = mainFragment as ImpactConverterBaseFragment?
        if (f?.conversionType != ImpactConverterBaseFragment.Type.FROM) {
            changeFragmentInternal(ImpactConverterFromFragment::class.java, null, true)
        }
    }

    fun showToFragment() {
        val f = mainFragment as ImpactConverterBaseFragment?
        if (f?.conversionType != ImpactConverterBaseFragment.Type.TO) {
            changeFragmentInternal(ImpactConverterToFragment::class.java, null, true)
        }
    }

    fun showPostTradeFragment() {
        val f = mainFragment as ImpactConverterBaseFragment?
        if (f?.conversionType != ImpactConverterBaseFragment.Type.POST) {
            // The back stack is emptied before the post-trade screen is shown, so the earlier
            // converter screens are dropped.
            popBackStackAll()
            changeFragmentInternal(ImpactConverterPostTradeFragment::class.java, null, false)
        }
    }

    /**
     * Executes routing on the UI thread.
     **/
    fun scheduleRoute() = runOnUiThread {
        // Check order matters: received data wins even if an instrument is missing. For example,
        // with a target set and no source, the source picker is shown. Each show function does
        // nothing when that screen is already current.
        with(getSubscription4()) {
            when {
                isDataReceived() -> showPostTradeFragment()
                activeToInstrument == null -> showToFragment()
                activeFromInstrument == null -> showFromFragment()
                else -> showConvertFragment()
            }
        }
    }

    /**
     * The preview sheet is looked up by tag in the main fragment's child fragment manager; if it
     * is not found, the estimate is dropped.
     */
    fun updatePreview(estimate: OrderPreviewSession.ImpactPreviewResponse?) {
        (mainFragment as ImpactConverterBaseFragment?)?.let {
            (it.childFragmentManager.findFragmentByTag("atws.impact.converter.ImpactConverterPreviewBottomSheetDialog") as ImpactConverterPreviewBottomSheetDialog?)?.showEstimate(estimate)
        }
    }

    /**
     * Uses the same lookup as updatePreview and passes the symbol on as the balance filter.
     */
    fun updatePreviewSymbol(s: String?) {
        (mainFragment as ImpactConverterBaseFragment?)?.let {
            (it.childFragmentManager.findFragmentByTag("atws.impact.converter.ImpactConverterPreviewBottomSheetDialog") as ImpactConverterPreviewBottomSheetDialog?)?.setBalanceFilter(s)
        }
    }

    fun resetDialog() {
        popBackStackAll()
    }

    override fun getHostActivity(): ImpactCurrencyConverterActivity {
        return this;
    }

    /**
     * Shared completion handling that runs on the UI thread; subclasses supply the side check, the
     * currency lookup, the setter, the intent and the fragment.
     */
    abstract class ConverterCallbacks(protected val m_activity: Activity) : ConverterSubscription.CompletionCallback {

        override fun onComplete() = m_activity.runOnUiThread {
            // On the configured side, a missing fx_currency just runs the convert action, and a
            // name that is found is set first. A name that is not found triggers nothing at all.
            if (isFromSide()) {
                val name = getIntent3().extras?.getString("atws.converter.fx_currency")
                val currency = parseCurrency(name)
                if (name == null) {
                    getFragment()?.onConvertAction()
                } else if (currency != null) {
                    setCurrency(currency)
                    getFragment()?.onConvertAction()
                }
            } else {
                getFragment()?.onConvertAction()
            }
        }

        abstract fun parseCurrency(name: String?): Currency2?
        abstract fun isFromSide(): Boolean
        abstract fun getFragment(): ImpactConverterBaseFragment?
        abstract fun getIntent3(): Intent
        abstract fun setCurrency(currency: Currency2)
    }

    /**
     * Resolves the preset name among the supported target currencies and stores it as the target
     * instrument.
     */
    val fromCallbacks: ConverterCallbacks = object : ConverterCallbacks(this) {
        override fun parseCurrency(name: String?): Currency2? {
            val currencies = getSubscription4().toCurrenciesSupported()
            return Currency2.find(name, currencies)
        }

        // True only when fx_from is explicitly false; a missing extra counts as false here.
        override fun isFromSide() = !intent.getBooleanExtra("atws.converter.fx_from", true)
        override fun getFragment() = mainFragment as ImpactConverterBaseFragment?
        override fun getIntent3() = intent
        override fun setCurrency(currency: Currency2) = getSubscription4().setToInstrument(currency)
    }

    /**
     * Resolves the preset name among the supported source currencies and stores it as the source
     * instrument.
     */
    val toCallbacks: ConverterCallbacks = object : ConverterCallbacks(this) {
        override fun parseCurrency(name: String?): Currency2? {
            val currencies = getSubscription4().fromCurrenciesSupported()
            return Currency2.find(name, currencies)
        }

        override fun isFromSide(): Boolean {
            // Defaults to false, so here too a missing extra means the callback only runs the
            // convert action.
            return intent.getBooleanExtra("atws.converter.fx_from", false)
        }

        override fun getFragment() = mainFragment as ImpactConverterBaseFragment?
        override fun getIntent3() = intent
        override fun setCurrency(currency: Currency2) = getSubscription4().setFromInstrument(currency)
    }

    /**
     * On failure, the convert action is re-run on the current main fragment, if there is one, on
     * the calling thread.
     */
    val lazyUpdater = ConverterSubscription.FailureCallback {
        (mainFragment as ImpactConverterBaseFragment?)?.onConvertAction()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, stateKey: String?, toFxSide: Boolean) = Intent(context, ImpactCurrencyConverterActivity::class.java).apply {
            // Both extras are added only with a state key; without one, fx_from is absent and
            // createMainFragment opens the target picker.
            if (stateKey != null) {
                putExtra("atws.converter.fx_currency", stateKey)
                putExtra("atws.converter.fx_from", toFxSide)
            }
        }

        @JvmStatic
        fun start(activity: FragmentActivity, stateKey: String? = null, toFxSide: Boolean = false) = RoRwSwitchLogic.startWithCallback(activity) { context ->
            if (context != null) {
                val intent = createIntent(context, stateKey, toFxSide)
                activity.startActivity(intent)
            }
        }
    }
}
