/*
 * Keeps order entry state in a SavedStateHandle so that it survives recreation: a local order id,
 * cash-quantity and amount modes, the last modified quantity control and the control type. Each
 * value is exposed as LiveData read from the same key that its setter writes. Most setters write
 * only when the value changes, so observers are not notified of repeats. obtain scopes the model
 * to the activity and passes the intent extras as default state.
 */
package atws.shared.activity.orders

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.savedstate.SavedStateRegistryOwner

class OrderEntryViewModel(private val savedState: SavedStateHandle) : ViewModel() {

    init {
        // When neither restored state nor the intent extras supply an id, a new one is generated
        // now.
        if (savedState.get<String>("local_order_id") == null) {
            resetLocalOrderId()
        }
    }

    val cashQuantityModeLive: LiveData<Boolean> = savedState.getLiveData("cash_quantity_mode", false)

    fun isCashQuantityMode(): Boolean = savedState.get<Boolean>("cash_quantity_mode") ?: false

    val localOrderIdLive: LiveData<String> = savedState.getLiveData("local_order_id")

    fun resetLocalOrderId() {
        setLocalOrderId(null)
    }

    fun restoreLocalOrderId(bundle: Bundle?) {
        // A null bundle or a missing key gives null, which leads setLocalOrderId to generate a new
        // id.
        setLocalOrderId(bundle?.getString("atws.act.order.localOrderId"))
    }

    fun setCashQuantityMode(cashQuantityMode: Boolean) {
        // The LiveData starts at false, so calling this with false on a fresh model writes
        // nothing, while true stores the key and notifies observers.
        if (cashQuantityMode != cashQuantityModeLive.value) {
            savedState["cash_quantity_mode"] = cashQuantityMode
        }
    }

    val lastModifiedQuantityLive: LiveData<BaseOrderEntryDataHolder.ControlType> = savedState.getLiveData<BaseOrderEntryDataHolder.ControlType>("last_modified_quantity_control")

    fun setLastModifiedQuantityControl(type: BaseOrderEntryDataHolder.ControlType?) {
        if (type != lastModifiedQuantityLive.value) {
            savedState["last_modified_quantity_control"] = type
        }
    }

    private val amountModeLive: LiveData<Boolean> = savedState.getLiveData("amount_mode", false)

    fun amountModeLiveData(): LiveData<Boolean> = amountModeLive

    fun isAmountMode(): Boolean = savedState.get<Boolean>("amount_mode") ?: false

    /** Writes only on change, like setCashQuantityMode. */
    fun setAmountMode(amountMode: Boolean) {
        if (amountMode != amountModeLive.value) {
            savedState["amount_mode"] = amountMode
        }
    }

    private val controlTypeLive: LiveData<BaseOrderEntryDataHolder.ControlType> = savedState.getLiveData("control_type")

    /** The size control the user edits (quantity or amount); null until one is chosen. */
    fun controlTypeLiveData(): LiveData<BaseOrderEntryDataHolder.ControlType> = controlTypeLive

    /** The current value of controlTypeLiveData. */
    val controlType: BaseOrderEntryDataHolder.ControlType?
        get() = controlTypeLive.value

    fun setControlType(type: BaseOrderEntryDataHolder.ControlType?) {
        if (type != controlTypeLive.value) {
            savedState["control_type"] = type
        }
    }

    /** Keeps the local order id in the bundle, for restoreLocalOrderId after recreation. */
    fun saveState(bundle: Bundle?) {
        bundle?.putString("atws.act.order.localOrderId", localOrderIdLive.value)
    }

    fun setLocalOrderId(id: String?) {
        // A null id is replaced by the milliseconds since boot as text, so 123456 ms becomes
        // "123456" and the key always holds a value.
        savedState["local_order_id"] = id ?: SystemClock.elapsedRealtime().toString()
    }

    companion object {
        @JvmStatic
        fun obtain(activity: Activity?): OrderEntryViewModel {
            // The activity must be both a FragmentActivity and a SavedStateRegistryOwner, or the
            // casts throw.
            val fragmentActivity = activity as FragmentActivity
            return ViewModelProvider(
                fragmentActivity,
                SavedStateViewModelFactory(
                    fragmentActivity.application,
                    activity as SavedStateRegistryOwner,
                    fragmentActivity.intent.extras
                )
            ).get(OrderEntryViewModel::class.java)
        }
    }
}
