/*
 * Subscription behind the impact currency converter screen, built on ConverterSubscription. On
 * attach it binds to ImpactCurrencyConverterActivity, handing over that activity's from/to refresh
 * callbacks and its lazy updater; on detach it clears them. Between onStart and onStop it listens
 * for account changes and then resets impact, selection, alerts and the dialog. Preview results
 * are posted to the UI thread and reach the activity only while one is attached. It also stores
 * primary and secondary values and records whether a preview has succeeded.
 */
package atws.impact.converter

import account.Account
import account.AccountFilter
import android.app.Activity
import atws.activity.base.BaseActivity
import atws.activity.converter.ConverterSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import control.Control
import currency.Currency2
import order.state.OrderPreviewSession.ImpactPreviewResponse

class ImpactCurrencyConverterSubscription(key: BaseSubscription.SubscriptionKey?) : ConverterSubscription(key) {
    /**
     * Set by onPreviewSuccess and never cleared in this class.
     */
    private var dataReceived: Boolean = false

    private var primaryValue: Double? = null

    private var secondaryValue: Double? = null

    val accountListener: AccountFilter = AccountFilter { account: Account? ->
        onAccountChanged(this, account)
    }

    override fun onActivityAttached(activity: Activity?) {
        // Throws ClassCastException if attached to any other activity type.
        bindActivityState(activity as ImpactCurrencyConverterActivity)
    }

    override fun onActivityDetached(activity: Activity?) {
        clearActivityState(activity as ImpactCurrencyConverterActivity)
    }

    override fun onPreviewSuccess(secAccount: Long?, primaryAccount: Long?, warning: String?) {
        this.dataReceived = true
        // Restarts before asking the activity, if attached, to schedule its route.
        restart()
        val convActivity = activity as ImpactCurrencyConverterActivity?
        convActivity?.scheduleRoute()
    }

    override fun onImpactPreviewReceived(preview: ImpactPreviewResponse?) {
        val convActivity = activity as ImpactCurrencyConverterActivity?
        if (convActivity != null) {
            // The helper reads the activity again when the posted block runs, so a detach in
            // between skips the update.
            BaseTwsPlatform.runOnUiThread { showRateOnUi(this, preview) }
        }
    }

    override fun onImpactPreviewFailed(msg: String?) {
        val convActivity = activity as ImpactCurrencyConverterActivity?
        if (convActivity != null) {
            BaseTwsPlatform.runOnUiThread { showMessageOnUi(this, msg) }
        }
    }

    /**
     * These two callbacks are deliberately left without any reaction.
     */
    override fun onAmountNeeded(show: Boolean) {
    }

    override fun onTransmitBlocked() {
    }

    override fun onStart() {
        // The listener is added before super.onStart and removed before super.onStop.
        Control.getInstance().addAccountListener(accountListener)
        super.onStart()
    }

    override fun onStop() {
        Control.getInstance().removeAccountListener(accountListener)
        super.onStop()
    }

    override fun getSubscriptionName(): String = "ImpactConverterSubscription"

    fun clearActivityState(activity: ImpactCurrencyConverterActivity) {
        // Callbacks are nulled after detaching so no refresh reaches a detached activity.
        super.onActivityDetached(activity)
        this.fromRefreshCallback = null
        this.toRefreshCallback = null
    }

    fun bindActivityState(activity: ImpactCurrencyConverterActivity) {
        // Calls the base restore directly, because the override below delegates back here and
        // would recurse.
        super.restoreResultIfPending(activity)
        this.fromRefreshCallback = activity.fromCallbacks
        this.toRefreshCallback = activity.toCallbacks
        alertCallback = activity.lazyUpdater
        // Items already present on one side complete the other side's callback, so a reattached
        // screen redraws without waiting for new data.
        if (!fromPositiveInstruments.isEmpty() || !fromNegativeInstruments.isEmpty()) {
            toRefreshCallback?.onComplete()
        }

        if (!toPositiveInstruments.isEmpty() || !toNegativeInstruments.isEmpty()) {
            fromRefreshCallback?.onComplete()
        }
        refreshIfStateChanged()
    }

    fun getPrimaryValue(): Double? = primaryValue

    fun getSecondaryValue(): Double? = secondaryValue

    /**
     * Routes restore through the full binding so the callbacks are rebound as well.
     */
    override fun restoreResultIfPending(activity: BaseActivity?) {
        bindActivityState(activity as ImpactCurrencyConverterActivity)
    }

    fun setPrimaryValue(primaryValue: Double?) {
        this.primaryValue = primaryValue
    }

    fun setSecondaryValue(secondaryValue: Double?) {
        this.secondaryValue = secondaryValue
    }

    fun isDataReceived(): Boolean {
        return this.dataReceived
    }

    /**
     * The currencies each side offers: those that pair with the other side's choice, and the rest.
     */
    fun fromCurrenciesSupported(): List<Currency2> = copyFromPositiveInstruments().filterIsInstance<Currency2>()

    /**
     * Works on copies and drops any entries that are not Currency2.
     */
    fun fromCurrenciesUnsupported(): List<Currency2> = copyFromNegativeInstruments().filterIsInstance<Currency2>()

    fun toCurrenciesSupported(): List<Currency2> = copyToPositiveInstruments().filterIsInstance<Currency2>()

    fun toCurrenciesUnsupported(): List<Currency2> = copyToNegativeInstruments().filterIsInstance<Currency2>()

    companion object {
        private fun showRateOnUi(
            subscription: ImpactCurrencyConverterSubscription,
            preview: ImpactPreviewResponse?
        ) {
            val activity = subscription.getActivity() as ImpactCurrencyConverterActivity?
            if (activity != null) {
                activity.updatePreview(preview)
            }
        }

        private fun showMessageOnUi(
            subscription: ImpactCurrencyConverterSubscription,
            message: String?
        ) {
            val activity = subscription.getActivity() as ImpactCurrencyConverterActivity?
            if (activity != null) {
                activity.updatePreviewSymbol(message)
            }
        }

        // Clears impact, selection and alerts before running the refresh callbacks, so the lists
        // redraw from the reset state; the account argument is not used.
        private fun onAccountChanged(subscription: ImpactCurrencyConverterSubscription, account: Account?) {
            subscription.clearImpact()
            subscription.resetSelection(true)
            subscription.clearAlertState()
            subscription.runRefreshCallbacks()
            val activity = subscription.getActivity() as ImpactCurrencyConverterActivity?
            if (activity != null) {
                activity.resetDialog()
            }
        }
    }
}
