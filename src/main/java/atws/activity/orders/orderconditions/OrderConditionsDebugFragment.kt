/*
 * Debug screen for driving the order-conditions editor by hand. Four switches and two JSON text
 * fields write straight into an OrderConditionsDebugSubscription. The Start and Load-from-result
 * buttons read those values back into OrderConditionsFragmentParams and open
 * OrderConditionsActivity as a transparent screen through resultLauncher. When that activity
 * returns a conditions JSON, it is stored as the subscription's filterText and shown
 * pretty-printed. Load-from-result can then reopen the editor with that JSON as the request.
 */
package atws.activity.orders.orderconditions

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.ActivityRequestCodes
import com.google.gson.GsonBuilder
import control.Control
import utils.fromJsonOrNull

class OrderConditionsDebugFragment : BaseFragment<OrderConditionsDebugSubscription>() {

    /**
     * Registered in a property initializer so registration happens before the fragment starts, as
     * the Activity Result API requires. Only the ORDER_CONDITIONS_RESULT code is handled, and any
     * other result code is ignored.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == ActivityRequestCodes.ORDER_CONDITIONS_RESULT) {
            // A missing intent, missing extras or missing JSON string leaves the stored filterText
            // and the shown result unchanged.
            result.data?.extras?.let { extras ->
                extras.getString("atws.act.order.orderData.conditions.json")
                    ?.let { orderConditionsResultJson ->
                        getOrCreateSubscription().filterText = orderConditionsResultJson
                        showResult(getOrCreateSubscription().filterText)
                    }
            }
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_order_conditions_debug, container, false)
    }

    /**
     * Each control is first set from the subscription and only then gets its listener, so filling
     * in the initial values does not write back into the subscription.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        val subscription: OrderConditionsDebugSubscription = getOrCreateSubscription()
        // The switch ids do not match the subscription fields they use: modify mode maps to
        // isPaused, animations to isLoggingEnabled, conditional cancellation to isRealtimeEnabled
        // and outside trading hours to isSnapshotEnabled.
        view.findViewById<SwitchCompat>(R.id.swIsModifyMode).apply {
            isChecked = subscription.isPaused
            setOnCheckedChangeListener { _, isChecked -> onIsModifyModeChanged(isChecked) }
        }
        view.findViewById<SwitchCompat>(R.id.swUseAnimations).apply {
            isChecked = subscription.isLoggingEnabled
            setOnCheckedChangeListener { _, isChecked -> onUseAnimationsChanged(isChecked) }
        }
        view.findViewById<SwitchCompat>(R.id.swIsConditionalCancellationAllowed).apply {
            isChecked = subscription.isRealtimeEnabled
            setOnCheckedChangeListener { _, isChecked -> onConditionalCancellationChanged(isChecked) }
        }
        view.findViewById<SwitchCompat>(R.id.swIsOutsideTradingHoursAllowed).apply {
            isChecked = subscription.isSnapshotEnabled
            setOnCheckedChangeListener { _, isChecked -> onOutsideTradingHoursChanged(isChecked) }
        }
        view.findViewById<EditText>(R.id.etOrderConditionMessage).apply {
            setText(subscription.requestJson)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(text: Editable?) {
                    // Every edit replaces the whole stored request JSON, so the subscription
                    // always holds the current text.
                    getOrCreateSubscription().requestJson = text.toString()
                }
            })
        }

        view.findViewById<EditText>(R.id.etAvailableConditions).apply {
            setText(subscription.fieldsJson)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(text: Editable?) {
                    getOrCreateSubscription().fieldsJson = text.toString()
                }
            })
        }

        view.findViewById<Button>(R.id.btnStart).setOnClickListener { onStartClick(view, it) }
        view.findViewById<Button>(R.id.btnLoadFromResult).setOnClickListener { onLoadFromResultClick(view, it) }
        // Shows any result already stored in the subscription when the view is rebuilt.
        showResult(getOrCreateSubscription().filterText)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): OrderConditionsDebugSubscription {
        return OrderConditionsDebugSubscription(key)
    }

    override fun getSubscriptionName(): String = "OrderConditionsDebugFragment"

    /**
     * If the JSON does not parse as an OrderConditionsMessage, the result view keeps its old text.
     * Otherwise the message is re-serialized with pretty printing and with HTML escaping off, so
     * characters such as < and > stay literal.
     */
    private fun showResult(json: String) {
        json.fromJsonOrNull(OrderConditionsMessage::class.java)?.let { message ->
            view?.findViewById<TextView>(R.id.tvResult)
                ?.text = GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .create()
                .toJson(message)
        }
    }

    private fun onUseAnimationsChanged(checked: Boolean) {
        getOrCreateSubscription().isLoggingEnabled = checked
    }

    private fun onIsModifyModeChanged(checked: Boolean) {
        getOrCreateSubscription().isPaused = checked
    }

    private fun onConditionalCancellationChanged(checked: Boolean) {
        getOrCreateSubscription().isRealtimeEnabled = checked
    }

    private fun onOutsideTradingHoursChanged(checked: Boolean) {
        getOrCreateSubscription().isSnapshotEnabled = checked
    }

    /**
     * Nothing launches when there is no account or no account id. Inside let, `it` is the account
     * id, which shadows the View parameter, so the account id is what fills the params slot where
     * `it` is passed.
     */
    private fun onStartClick(rootView: View, it: View) {
        Control.instance().account()?.accountId()?.let {
            OrderConditionsActivity.start(
                requireActivity(),
                resultLauncher,
                OrderConditionsFragmentParams(
                    getOrCreateSubscription().requestJson,
                    getOrCreateSubscription().fieldsJson,
                    getOrCreateSubscription().isRealtimeEnabled,
                    getOrCreateSubscription().isSnapshotEnabled,
                    rootView.findViewById<EditText>(R.id.etTimeInForceDisplayName).text.toString(),
                    getOrCreateSubscription().isLoggingEnabled,
                    getOrCreateSubscription().isPaused,
                    it,
                    rootView.findViewById<EditText>(R.id.etContractConIdEx).text.toString(),
                    emptyList(),
                ),
                true
            )
        }
    }

    /**
     * Does the same as onStartClick, but sends the last returned filterText as the request JSON
     * instead of the edited requestJson.
     */
    private fun onLoadFromResultClick(rootView: View, it: View) {
        // A blank filterText means no result has come back yet, so there is nothing to reload.
        if (getOrCreateSubscription().filterText.isBlank()) {
            return
        }

        Control.instance().account()?.accountId()?.let {
            OrderConditionsActivity.start(
                requireActivity(),
                resultLauncher,
                OrderConditionsFragmentParams(
                    getOrCreateSubscription().filterText,
                    getOrCreateSubscription().fieldsJson,
                    getOrCreateSubscription().isRealtimeEnabled,
                    getOrCreateSubscription().isSnapshotEnabled,
                    rootView.findViewById<EditText>(R.id.etTimeInForceDisplayName).text.toString(),
                    getOrCreateSubscription().isLoggingEnabled,
                    getOrCreateSubscription().isPaused,
                    it,
                    rootView.findViewById<EditText>(R.id.etContractConIdEx).text.toString(),
                    emptyList(),
                ),
                true
            )
        }
    }

    companion object {
        fun newInstance() = OrderConditionsDebugFragment()
    }
}
