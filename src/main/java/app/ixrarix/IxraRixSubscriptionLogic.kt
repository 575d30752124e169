/*
 * Tracks whether a list of records is finished with its expiry check, subscribing to their updates
 * only while the screen is resumed and the check is pending. start stores the records and checks
 * them at once; onResume and onPause subscribe and unsubscribe in between. Each record update runs
 * the check again on the UI thread until it passes. The result is passed to ExpiryListener and
 * published as toast and dismiss events.
 */
package app.ixrarix

import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.ContractProvider
import control.Control
import control.Record
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import l10n.L10nUtils

/**
 * Helper class to move out common subscription logic for checking expired contracts to avoid code duplication
 */
class IxraRixSubscriptionLogic(
    private val listener: ExpiryListener
) : ContractProvider {

    /**
     * Set once by start; resumed follows onResume and onPause, and checkCompleted stops all
     * further subscribing once the check passes.
     */
    private var started = false
    private var checkCompleted = false
    private var resumed = false

    private lateinit var recordsToCheck: List<Record>

    private val mutableViewState = MutableStateFlow(IxraRixViewState(null, null))
    val viewState: StateFlow<IxraRixViewState> = mutableViewState

    private val contractInfo = FlagSet(
        MarketDataField.tag14,
        MarketDataField.tag18
    )

    override fun getContractInfo(): FlagSet = contractInfo

    fun clearDismissEvent() {
        // Sets the field on the current value in place, so no new state is emitted; a later
        // collection of the same value just finds it empty.
        mutableViewState.value.dismissScreenEvent = null
    }

    fun clearToastEvent() {
        mutableViewState.value.showToastEvent = null
    }

    private fun processRecords(subscribe: Boolean) {
        // Keeps only records whose subscribe or unsubscribe call returns true and sends them to
        // Control in one list, or sends nothing if none do.
        val toProcess = recordsToCheck.filter {
            if (subscribe) {
                it.subscribe(this, true)
            } else {
                it.unsubscribe(this, true)
            }
        }
        if (toProcess.isNotEmpty()) {
            Control.getInstance().sendRecordsList(toProcess)
        }
    }

    /**
     * True when the record's expiry() string is not empty; an empty string keeps the check
     * waiting.
     */
    fun isRecordExpired(record: Record) = StringUtils.isNotEmpty(record.expiry())

    fun onResume() {
        resumed = true
        if (started && !checkCompleted) {
            processRecords(true)
        }
    }

    fun onPause() {
        resumed = false
        if (started && !checkCompleted) {
            processRecords(false)
        }
    }

    /**
     * Processes provided records
     * @see checkExpiry
     */
    fun start(recordsToCheck: List<Record>) {
        // A second call throws IllegalStateException.
        check(!started) { "Expiry check can only be started once" }
        started = true
        this.recordsToCheck = recordsToCheck
        // If the check can't finish yet and the screen isn't resumed, subscribing waits for
        // onResume.
        if (!checkExpiry()) {
            if (resumed) {
                processRecords(true)
            }
        }
    }

    /**
     * Checks if all records provided are expired
     * @return true if check completed or false if there are outstanding updates to process
     */
    fun checkExpiry(): Boolean {
        // Returns false at the first record with an empty expiry; an empty list passes at once,
        // with no toast or dismiss.
        for (record in recordsToCheck) {
            if (!isRecordExpired(record)) {
                return false
            }
        }

        if (resumed) {
            processRecords(false)
        }

        checkCompleted = true

        // listener may need to know what contracts are not expired yet
        val unexpiredRecords = recordsToCheck.filter { !it.isExpired() }

        listener.onUnexpiredRecords(unexpiredRecords)

        // For example, 5 records with 2 not isExpired gives the excluded message with 3; with 0 it
        // says all are expired; with 5, no toast.
        val message = if (recordsToCheck.isNotEmpty()) {
            if (unexpiredRecords.isEmpty()) {
                L10nUtils.getString(R.string.SELECTED_CONTRACTS_ARE_EXPIRED)
            } else if (unexpiredRecords.size != recordsToCheck.size) {
                L10nUtils.getFormattedString(
                    R.string.EXCLUDED_X_EXPIRED_CONTRACTS,
                    (recordsToCheck.size - unexpiredRecords.size)
                )
            } else null
        } else null

        mutableViewState.value =
            mutableViewState.value.copy(
                showToastEvent = message?.let(::ToastEvent),
                dismissScreenEvent = if (recordsToCheck.isNotEmpty() && unexpiredRecords.isEmpty()) AlertEvent() else null
            )

        return true
    }

    /**
     * Runs the check on the UI thread and ignores updates that arrive after it has completed.
     */
    override fun onRecordChanged(record: Record) = BaseUIUtil.runOnUiThread {
        if (!checkCompleted) {
            checkExpiry()
        }
    }

    interface ExpiryListener {
        fun onUnexpiredRecords(records: List<Record>)
    }
}
