/*
 * Edits the conditions of a price alert on top of the generic order-conditions screen, backed by a
 * RaldeViaSubscription. newInstance converts the incoming bundle into
 * OrderConditionsFragmentParams and stores them as JSON in the arguments; createSubscription
 * parses that JSON back when the subscription is built. Whether the screen modifies an existing
 * alert or creates a new one is decided by whether the host activity was started for a result. On
 * submit, modify mode returns the built AlertData to the caller, while create mode opens the alert
 * list with the new alert. Telemetry events are sent only when the subscription reports no account
 * cushion.
 */
package atws.activity.alerts.conditions

import resources.StringResources
import app.raldevia.RaldeViaAdapter
import app.raldevia.RaldeViaSubscription
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import atws.activity.orders.orderconditions.AvailableCondition
import atws.activity.orders.orderconditions.OrderConditionDetails
import atws.activity.orders.orderconditions.OrderConditionsAdapter
import atws.activity.orders.orderconditions.OrderConditionsFragment
import atws.activity.orders.orderconditions.OrderConditionsFragmentParams
import atws.activity.orders.orderconditions.OrderConditionsMessage
import atws.activity.orders.orderconditions.OrderConditionsViewState
import atws.activity.orders.orderconditions.AvailableConditionsMessage
import atws.app.R
import atws.shared.activity.configmenu.PageConfigContext as MenuItem
import atws.shared.activity.alerts.AlertConditionMapper
import atws.shared.activity.alerts.AlertConditionType
import atws.shared.activity.alerts.AlertData
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.ActivityRequestCodes
import com.google.gson.GsonBuilder
import app.contracts.SecurityType
import control.Control
import app.nav.AppFacade
import telemetry.AlertsTelemetryHolder
import telemetry.AlertsTelemetryManager
import utils.GsonFactory
import utils.PrivacyModeSnackbar

internal class RaldeViaFragment : OrderConditionsFragment<RaldeViaSubscription>() {

    /**
     * callingActivity is non-null only when the host was launched with startActivityForResult, so
     * this is true exactly when a caller waits for a result.
     */
    fun isModifyMode(): Boolean = requireActivity().callingActivity != null

    override fun getDiscardDialogId(): String = "232"

    override fun getBackDialogId(isMessageModified: Boolean): Int =
        if (isMessageModified) 230 else 231

    override fun getBackButtonText(): String = StringResources.getString(R.string.GO_BACK)
    override fun getDiscardTitle(): String = StringResources.getString(R.string.DISCARD_ALERT_CONDITION)
    override fun getEmptyFieldsErrorMessage(): String = StringResources.getString(R.string.ALERT_CONDITION_EMPTY_FIELDS_ERROR_MESSAGE)
    override fun shouldShowMenu(): Boolean = false
    override fun getMenuIconRes(): Int? = null
    override fun getMenuItems(): MutableList<MenuItem> = ArrayList()

    /**
     * The subscription is cast to ConditionsListener, so a subscription that does not implement it
     * fails here with a ClassCastException.
     */
    override fun createAdapter(context: Context): OrderConditionsAdapter =
        RaldeViaAdapter(context, getOrCreateSubscription() as OrderConditionsAdapter.ConditionsListener)

    /**
     * Runs the base submit handling first, then sends the submit event; if accountCode is null,
     * the Create action's apiKey is sent in its place.
     */
    override fun onSubmitClicked(param: OnBackPressedCallback) {
        super.onSubmitClicked(param)
        getSubscription()?.run {
            if (!hasAccountCushion) {
                AlertsTelemetryManager.sendAlertEvent(
                    "submit",
                    accountCode ?: AlertsTelemetryManager.ActionType.Create.apiKey,
                    null,
                    accountName,
                    true
                )
            }
        }
    }

    /**
     * The state argument is ignored; submitting needs a valid subscription that is not busy.
     */
    override fun canSubmit(state: OrderConditionsViewState): Boolean =
        getOrCreateSubscription().isValid() && !getOrCreateSubscription().isBusy()

    @Suppress("DEPRECATION")
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        // The privacy snackbar, anchored to the bottom panel, appears only when creating an alert.
        if (!isModifyMode()) {
            PrivacyModeSnackbar().showInFragmentWithCallback(this, findViewById(R.id.bottomPanel))
        }

        view.requireViewById<Button>(R.id.btnDone).text =
            StringResources.getString(if (isModifyMode()) R.string.DONE else R.string.CONTINUE)
        // A null savedInstanceState limits the telemetry reset and open event to the first
        // creation, so recreation after a configuration change does not repeat them.
        if (savedInstanceState == null) {
            getSubscription()?.run {
                if (!hasAccountCushion) {
                    AlertsTelemetryManager.apply {
                        reset()
                        sendAlertEvent(AlertsTelemetryHolder("open_create", accountCode, accountName))
                    }
                }
            }
        }
    }

    override fun submitAndFinish() {
        if (isModifyMode()) {
            val activity = activity

            // When the activity is gone, this is only logged and the block below is skipped, so no
            // result is set and nothing finishes.
            if (activity == null)
                log.i("FragmentActivity was null inside $subscriptionKey")

            activity?.apply {
                setResult(
                    ActivityRequestCodes.ALERT_CONDITIONS_RESULT,
                    Intent().apply {
                        with(getOrCreateSubscription()) {
                            buildOrderConditionsMessage().run {
                                // AlertData is attached only when at least one condition exists,
                                // while the wasModified flag at the end of this block is always
                                // attached.
                                if (orderConditions.conditionList.isNotEmpty()) {
                                    putExtra(
                                        "atws.activity.alerts.AlertData",
                                        AlertConditionMapper.createAlert(
                                            condition = orderConditions.conditionList,
                                            priceRules = getSelectedCellData(),
                                            alertName = accountName,
                                            alertMessage = accountCode
                                        )
                                    )
                                }
                            }
                            putExtra("atws.act.order.orderData.conditions.wasModified", hasChanges())
                        }
                    }
                )
                // The toast appears only when there are changes and the subscription state is not
                // yet ready to display.
                if (getOrCreateSubscription().hasChanges() && !getOrCreateSubscription().stateValue.isScreenReadyToDisplay) {
                    Toast.makeText(this, StringResources.getString(R.string.ALERT_CONDITIONS_UPDATED), Toast.LENGTH_SHORT).show()
                }
                // finish follows setResult, so the caller receives the intent built above.
                finish()
            }
        } else {
            val activity = activity

            if (activity == null)
                log.i("FragmentActivity was null inside $subscriptionKey")

            activity?.run host@{
                getOrCreateSubscription().buildOrderConditionsMessage().run {
                    // With an empty condition list nothing is started and the activity stays open.
                    if (orderConditions.conditionList.isNotEmpty()) {
                        val data = arguments?.getParcelable<AlertData>("atws.activity.alerts.AlertData")
                        // When the arguments carry existing AlertData, its symbol, description,
                        // flags, expiry and name are kept in the new alert; otherwise the alert
                        // gets only the conditions and price rules.
                        val alertData = if (data != null) data.run {
                            AlertConditionMapper.createAlert(
                                condition = orderConditions.conditionList,
                                priceRules = getOrCreateSubscription().getSelectedCellData(),
                                name = symbol,
                                message = description,
                                active = isActive(),
                                expiry = expiry,
                                extendedHours = isExtendedHours(),
                                emailNote = isEmailNote(),
                                alertName = name
                            )
                        } else
                            AlertConditionMapper.createAlert(
                                condition = orderConditions.conditionList,
                                priceRules = getOrCreateSubscription().getSelectedCellData()
                            )
                        // Alert names and account are read from the host activity's intent, not
                        // from the fragment arguments.
                        val alertNames = intent.getStringArrayListExtra("atws.activity.alerts.AlertNames")
                        val account = intent.getStringExtra("atws.act.order.account")
                        startActivity(AppFacade.getMainIntents().createAlertListIntent(this@host, alertData, alertNames, account))
                        finish()
                    }
                }

            }
        }
    }


    /**
     * Throws when the arguments lack the params JSON, which newInstance always writes.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): RaldeViaSubscription =
        RaldeViaSubscription(
            key,
            arguments?.getString("ORDER_CONDITIONS_PARAMS")
                ?.run { GsonBuilder().create().fromJson(this, OrderConditionsFragmentParams::class.java)!! }
                ?: throw IllegalArgumentException("OrderConditionsFragmentParams must be provided")
        )

    companion object FACTORY {
        fun newInstance(extras: Bundle?): RaldeViaFragment =
            RaldeViaFragment().apply {
                // When extras exist, that same bundle is extended and becomes the arguments, so
                // every original extra stays readable later, such as the AlertData read in
                // submitAndFinish. A null extras yields a fresh bundle whose params have no
                // conditions, modify mode off and a fallback account.
                arguments = extras?.apply {
                    putString("ORDER_CONDITIONS_PARAMS", GsonFactory.createGson().toJson(paramsFromBundle(this)))
                } ?: Bundle().apply {
                    putString("ORDER_CONDITIONS_PARAMS", GsonFactory.createGson().toJson(paramsFromBundle(this)))
                }
            }

        // The alert's orders are mapped to order conditions, wrapped in a message with both detail
        // flags false, and serialized to JSON. The account falls back from the bundle's account to
        // the selected account's id and then to "". Example: a bundle with no AlertData gives null
        // condition JSON, an empty duration and null name and message.
        fun paramsFromBundle(bundle: Bundle): OrderConditionsFragmentParams {
            val alertData = bundle.getParcelable<AlertData>("atws.activity.alerts.AlertData")
            val orderConditions = alertData?.run {
                AlertConditionMapper.toOrderConditions(orders).let {
                    OrderConditionsMessage(OrderConditionDetails(false, false, it))
                }
            }
            val orderConditionJson = orderConditions?.run { GsonFactory.createGson().toJson(this) }
            // Every supported security type's code is offered to the condition types that take a
            // type list.
            val supportedTypesJson = GsonFactory.createGson().toJson(buildDefaultConditions(SecurityType.getSupportedTypes().map(SecurityType::getCode)))

            return OrderConditionsFragmentParams(
                orderConditionJson,
                supportedTypesJson,
                false,
                false,
                "",
                false,
                bundle.getBoolean("RaldeViaFragment.isModifyMode"),
                bundle.getString("atws.act.order.account") ?: Control.instance().selectedAccount()?.accountId() ?: "",
                alertData?.duration ?: "",
                emptyList(),
                alertData?.name,
                alertData?.message
            )
        }

        // Only the price and trade conditions are limited to the supported security codes; the
        // margin and time conditions pass null instead of a list.
        fun buildDefaultConditions(supportedTypes: List<String>): AvailableConditionsMessage =
            AvailableConditionsMessage(
                listOf(
                    AvailableCondition(AlertConditionType.CONDITION_PRICE.key(), supportedTypes),
                    AvailableCondition(AlertConditionType.CONDITION_TRADE.key(), supportedTypes),
                    AvailableCondition(AlertConditionType.CONDITION_MARGIN.key(), null),
                    AvailableCondition(AlertConditionType.CONDITION_TIME.key(), null)
                )
            )
    }
}
