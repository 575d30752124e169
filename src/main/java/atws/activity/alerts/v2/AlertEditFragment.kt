/*
 * Hosts the alert edit screen. Once the view is ready, the fragment builds an AlertEditController
 * over an anonymous AlertActivityView, which sends view lookups, the subscription, the result
 * launcher and dialogs back to the fragment. The controller exists only from onViewReady until
 * onDestroy, so every callback reaches it through a null-safe call and does nothing outside that
 * window. Results from launched activities come back through handleAlertResult, which passes the
 * chosen account to the subscription and the changed conditions to the controller. The
 * three-button exit dialog is shown under a fixed tag, and its listener is attached again after
 * recreation so that button clicks still reach this fragment.
 */
package atws.activity.alerts.v2

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import app.alert.AlertInfo
import atws.activity.alerts.AlertEditSubscription
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.alerts.AlertActivityView
import atws.shared.activity.alerts.ProgressHelper
import atws.shared.activity.alerts.AlertData
import atws.shared.activity.alerts.AlertDetailBase
import atws.shared.activity.alerts.AlertDetailsView
import atws.shared.activity.alerts.AlertViewProvider
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.ui.AlertDialogFragment
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.BaseUIUtil
import org.json.JSONException
import telemetry.AlertsTelemetryHolder
import telemetry.AlertsTelemetryManager
import utils.PrivacyModeSnackbar
import utils.StringCallback
import resources.StringResources

class AlertEditFragment : BaseFragment<AlertEditSubscription>(), AlertViewProvider, ConfigMenuSupport, AlertDialogFragment.AlertDialogListener {

    private var controller: AlertEditController? = null

    /**
     * Registered in a field initializer, during construction, because the Activity Result API
     * allows registration only before the fragment is created. Each result goes to
     * handleAlertResult.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> handleAlertResult(result) }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.alert_edit_fragment, container, false)
    }

    override fun onDialogDismissed(requestCode: Int, dialog: DialogInterface) {}

    override fun onDialogCancelled(requestCode: Int, dialog: DialogInterface?) {}

    /**
     * Buttons of the exit dialog built in showDiscardDialog: Save, Discard and Cancel. If the controller
     * is already gone, the click does nothing.
     */
    override fun onDialogButtonClicked(requestCode: Int, dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> controller?.submitChanges()
            DialogInterface.BUTTON_NEGATIVE -> controller?.submitAlert()
            DialogInterface.BUTTON_NEUTRAL -> controller?.onBeforeLoad()
        }
    }

    /**
     * Runs on every resume, including the first one after onViewReady, so the controller reloads
     * the alert whenever the user returns to this screen.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        controller?.reloadAlert()
    }

    /**
     * The controller writes its own state into the same bundle. onViewReady later hands that
     * bundle back to initFromBundle.
     */
    override fun saveState(state: Bundle) {
        super.saveState(state)
        controller?.saveState(state)
    }

    override fun getAlertScreen(): AlertActivityView {
        return provider
    }

    @Throws(JSONException::class)
    override fun onViewReady(view: View, state: Bundle?) {
        super.onViewReady(view, state)
        // Built here and not in onCreateGuarded because the controller looks up its buttons
        // through provider.findViewById, which needs requireView(). On first creation state is
        // null.
        controller = AlertEditController(provider).apply {
            initFromBundle(state)
        }
        (childFragmentManager.findFragmentByTag(DIALOG_TAG) as? AlertDialogFragment)?.setListener(this)
        // The privacy snackbar appears only when an existing alert, identified by alertId, is
        // being edited.
        if (controller?.alertId != null) {
            PrivacyModeSnackbar().showInFragment(this, findViewById(R.id.btnContainer))
        }
        // The open_edit event is sent only on first creation and never on restore, so a rotation
        // is not counted as another open. The telemetry manager is reset before each send.
        if (state == null) {
            if (controller?.alertId != null) {
                AlertsTelemetryManager.reset()
                AlertsTelemetryManager.sendAlertEvent(AlertsTelemetryHolder("open_edit", controller?.exchange, controller?.symbol))
            }
        }
    }

    /**
     * The controller is cleared before super.onDestroy, so any later provider callback finds null
     * and does nothing.
     */
    override fun onDestroy() {
        controller?.reloadState()
        controller = null
        super.onDestroy()
    }

    /**
     * Takes alertId, symbol and exchange from the controller. If the controller is still null, all
     * three are passed as null.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg params: Any): AlertEditSubscription {
        return AlertEditSubscription(key).also {
            it.setAlertId(controller?.alertId)
            it.setSymbolFilter(controller?.symbol)
            it.selectAccount(controller?.exchange)
        }
    }

    fun getController(): AlertEditController? {
        return controller
    }

    /**
     * Bridges the shared alert logic to this fragment. Most methods forward either to the
     * controller or to fragment APIs, and getAlertScreen returns this object.
     */
    private val provider: AlertActivityView = object : AlertActivityView {
        override fun showLoading() {
            controller?.updateButtons()
        }

        override fun showDiscardDialog() {
            val dialog = AlertDialogFragment.newInstance(
                AlertDialogFragment.AlertDialogArgs()
                    .setRequestCode(DIALOG_CODE_EXIT_EDIT_SCREEN)
                    .setMessage(StringResources.getString(R.string.ALERT_EDIT_EXIT_MESSAGE_1))
                    .setPositiveButtonText(StringResources.getString(R.string.SAVE))
                    .setNegativeButtonText(StringResources.getString(R.string.DISCARD))
                    .setNeutralButtonText(StringResources.getString(R.string.CANCEL))
            )
            dialog.setListener(this@AlertEditFragment)
            // The dialog cannot be cancelled, so the user has to press one of its three buttons.
            dialog.isCancelable = false
            // When a dialog with DIALOG_TAG already exists, the new instance is dropped unshown,
            // so repeated calls never stack dialogs.
            if (childFragmentManager.findFragmentByTag(DIALOG_TAG) == null) {
                dialog.show(childFragmentManager, DIALOG_TAG)
            }
        }

        override fun getAlertView(): AlertDetailsView {
            // The cast throws ClassCastException if the subscription does not implement
            // AlertDetailsView.
            return getOrCreateSubscription() as AlertDetailsView
        }

        override fun finishScreen() {
            controller?.resubmitCurrentAlert()
        }

        override fun updateViews() {
            controller?.onAlertStateChanged()
        }

        override fun refreshMenu() {
            requireActivity().finish()
        }

        override fun getLifecycleOwner(): LifecycleOwner {
            return viewLifecycleOwner
        }

        override fun showMessage(message: String?) {}

        override fun dismissView() {}

        override fun onSaveClicked() {
            var activity: FragmentActivity? = this@AlertEditFragment.activity
            if (activity == null) {
                log.warn("FragmentActivity was null inside $subscriptionName")
            }
            BaseUIUtil.hideKeyboard(activity)
        }

        // Both lookups go through requireView(), which throws IllegalStateException before the
        // view exists or after it is destroyed.
        override fun findViewById(id: Int): View? {
            return requireView().findViewById(id)
        }

        override fun requireViewById(id: Int): View {
            return requireView().requireViewById(id)
        }

        override fun getActivity(): Activity {
            return requireActivity()
        }

        // Falls back to an empty Bundle when the fragment has no arguments, so callers never
        // receive null.
        override fun getExtras(): Bundle {
            return arguments ?: Bundle()
        }

        override fun getLauncher(): ActivityResultLauncher<Intent> {
            return activityResultLauncher
        }

        override fun bindOrder(order: AlertInfo?) {
            controller?.updateAlertData(order)
        }

        override fun setViewModel(callback: StringCallback) {
            (getOrCreateSubscription() as AlertEditSubscription).requestAlertNames(callback)
        }

        override fun notifyDataChanged() {
            controller?.performActivate()
        }

        // Created once, together with the provider object, and bound to that provider.
        private val progress = ProgressHelper(this)

        override fun progressHelper(): ProgressHelper = progress
    }

    /**
     * Acts only on ALERT_DATA_RESULT. A result without AlertData returns early, and a missing
     * wasModified flag counts as false. Example: a result carrying AlertData and wasModified=true
     * selects alertData.message as the account, then passes true and alertData.orders to
     * onConditionsChanged.
     */
    fun handleAlertResult(result: ActivityResult) {
        if (result.resultCode == ActivityRequestCodes.ALERT_DATA_RESULT) {
            val alertData = result.data?.extras?.getParcelable<AlertData>(EXTRA_ALERT_DATA) ?: return
            val wasModified = result.data?.extras?.getBoolean(EXTRA_WAS_MODIFIED) ?: false
            getSubscription()?.selectAccount(alertData.message)
            controller?.onConditionsChanged(wasModified, alertData.orders)
        }
    }

    /**
     * An inner class so that it can reach fragment members. Each button is looked up once, at
     * construction, and stays null when the layout does not contain it.
     */
    inner class AlertEditController(provider: AlertActivityView) : AlertDetailBase(provider) {

        private val saveButton = provider.findViewById(R.id.btnSaveAlert) as Button?
        private val activateButton = provider.findViewById(R.id.btnActivateAlert) as Button?
        private val reactivateButton = provider.findViewById(R.id.btnReactivateAlert) as Button?
        private val deleteButton = provider.findViewById(R.id.btnDelete)

        fun onSaveClick(view: View) {
            submitChanges()
        }

        /**
         * After the base update, the save button is enabled and visible only while
         * canSubmitAlert() is true. Otherwise it is removed from the layout with GONE.
         */
        override fun updateButtons() {
            super.updateButtons()
            saveButton?.let {
                it.isEnabled = canSubmitAlert()
                it.visibility = if (canSubmitAlert()) View.VISIBLE else View.GONE
            }
        }

        override fun createDeleteView(): View? {
            return deleteButton
        }

        override fun createReactivateButton(): Button? {
            return reactivateButton
        }

        override fun createSaveButton(): Button? {
            return activateButton
        }

        /**
         * Example: an alert with isOutsideRth true gets the PAUSE_ALERT string, while false or a
         * null alert gets ACTIVATE_ALERT.
         */
        override fun getTitle(alert: AlertInfo?): String {
            return StringResources.getString(
                if (alert?.isOutsideRth == true) R.string.PAUSE_ALERT else R.string.ACTIVATE_ALERT
            )
        }

        override fun createPresenter(provider: AlertActivityView): AlertEditSections {
            return AlertEditSections(provider, this)
        }

        /**
         * Relies on the base presenter being the AlertEditSections returned by createPresenter,
         * since the cast throws otherwise. The provider's notifyDataChanged calls this method.
         */
        fun performActivate() {
            (presenter as AlertEditSections).validateFields()
        }

        /**
         * Runs after the button properties above, because Kotlin initializes in declaration order,
         * so saveButton is already resolved here.
         */
        init {
            saveButton?.let {
                BaseUIUtil.setContentDescriptionByMode(it, null, "SAVE_BTN")
                it.setOnClickListener { view -> onSaveClick(view) }
            }
        }
    }

    override fun getSubscriptionName(): String {
        return "AlertEditFragment"
    }

    companion object {
        private const val DIALOG_TAG = "AlertEditFragment.saveCancelDialog"
        private const val DIALOG_CODE_EXIT_EDIT_SCREEN = 4
        /**
         * Keys of the result extras that handleAlertResult reads.
         */
        private const val EXTRA_ALERT_DATA = "atws.activity.alerts.AlertData"
        private const val EXTRA_WAS_MODIFIED = "atws.act.order.orderData.conditions.wasModified"
    }
}
