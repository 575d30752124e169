/*
 * Keeps live record subscriptions limited to rows near a list's viewport and forwards record
 * updates to a ViewPortListener. Each record's sortingSnapshotRecord stays subscribed with
 * nonSortingCallback from start to stop. The record itself is subscribed with sortingCallback only
 * while refreshVisibleRecords places it inside the viewport window. start must come first: it sets
 * active, subscribes the snapshots and starts a 750 ms poll on the main looper that re-reads the
 * viewport. stop cancels the poll and releases both kinds of subscription. resume forces a refresh
 * and reconciles records added to or removed from the DataProvider; changes are handed to
 * Control.sendRecordsList in batches.
 */
package viewport

import android.os.Handler
import android.os.Looper
import control.ContractProvider
import control.Control
import control.FixTagChangesSet
import control.Record
import app.impact.icons.FlagSet
import kotlin.math.max

class ViewPortTracker(
    private val viewPortDataHolder: ViewPortAware,
    private val dataProvider: DataProvider,
    private val listener: ViewPortListener
) {
    interface DataProvider {
        fun getRecords(): Map<Int, Record>
        fun getNonSortingSnapshot(): FlagSet
        fun getSortingSnapshot(): FlagSet
    }

    interface ViewPortListener {
        fun notifyChanged(record: Record, changedRecord: Record, changes: FixTagChangesSet?, isNonSortingDataChanged: Boolean)
    }

    /**
     * Gates the poll: refreshRunnable stops rescheduling itself once stop clears this.
     */
    private var active            = false
    private var lastRange: ViewPortData? = null
    /**
     * Set by resume so the next refreshVisibleRecords runs even when the viewport is unchanged.
     */
    private var refreshPending    = false
    private val handler           = Handler(Looper.getMainLooper())
    /**
     * Records inside the subscribed window; only the keys matter, since every value stored is
     * true.
     */
    private var visibleRecords    = mapOf<Record, Boolean>()
    private var previousRecords   = hashSetOf<Record>() // to check for any additions or removals

    /**
     * Attached to snapshot records. It reports updates with isNonSortingDataChanged = true and
     * answers getContractInfo with the provider's non-sorting flag set.
     */
    private val nonSortingCallback = object : ContractProvider {
        override fun getContractInfo():        FlagSet             = dataProvider.getNonSortingSnapshot()
        override fun onRecordEvent(record: Record, changes: FixTagChangesSet?) {
            val nonSortingRecord = record.nonSortingSnapshotRecord
            val sortingRecord    = record.sortingSnapshotRecord
            listener.notifyChanged(nonSortingRecord, sortingRecord, changes, isNonSortingDataChanged = true)
        }
    }

    /**
     * Attached to the records themselves while they are in the window; it forwards updates the
     * same way, with the flag false.
     */
    private val sortingCallback = object : ContractProvider {
        override fun getContractInfo():        FlagSet             = dataProvider.getSortingSnapshot()
        override fun onRecordEvent(record: Record, changes: FixTagChangesSet?) {
                val nonSortingRecord = record.nonSortingSnapshotRecord
                val sortingRecord    = record.sortingSnapshotRecord
                listener.notifyChanged(nonSortingRecord, sortingRecord, changes, isNonSortingDataChanged = false)
        }
    }

    /**
     * Runs on the main thread and re-checks the viewport every 750 ms, so scrolling is picked up
     * without a direct call.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (!active) return
            refreshVisibleRecords()
            handler.postDelayed(this, 750)
        }
    }

    fun start() {
        refreshPending    = false
        active            = true
        // Baseline for collectChangedRecords, so only later additions and removals are reported.
        previousRecords   = dataProvider.getRecords().values.toHashSet()
        val snapshots = dataProvider.getRecords().values.toList().map {
            val snapshot = it.sortingSnapshotRecord
            snapshot.subscribe(nonSortingCallback, true)
            snapshot
        }
        Control.getInstance().sendRecordsList(snapshots)
        // refreshPending is false here, so this runs only if the viewport differs from lastRange.
        // After stop lastRange is null, so any non-null viewport triggers it.
        refreshVisibleRecords()
        handler.postDelayed(refreshRunnable, 750)
    }

    fun stop() {
        refreshPending    = false
        active            = false
        previousRecords   = hashSetOf<Record>()
        handler.removeCallbacks(refreshRunnable)
        lastRange         = null
        visibleRecords    = emptyMap()
        val records = dataProvider.getRecords().values.toList()
        val snapshots = records.map {
            it.unsubscribe(sortingCallback, true)
            val snapshot = it.sortingSnapshotRecord
            snapshot.unsubscribe(nonSortingCallback, true)
            snapshot
        }
        // Records (sortingCallback) and snapshots (nonSortingCallback) go in one request,
        // releasing both subscription kinds together.
        Control.getInstance().sendRecordsList(records + snapshots)
    }

    fun resume() {
        refreshPending  = true
        // When inactive nothing is sent; start later resets the flag and rebuilds every
        // subscription itself.
        if (active) refreshVisibleRecords(collectChangedRecords())
    }

    fun subscribeAll() {
        Control.getInstance().sendRecordsList(dataProvider.getRecords().values.map {
            val snapshot = it.sortingSnapshotRecord
            snapshot.subscribe(nonSortingCallback, true)
            snapshot
        })
    }
    fun unsubscribeAll() {
        Control.getInstance().sendRecordsList(dataProvider.getRecords().values.map {
            val snapshot = it.sortingSnapshotRecord
            snapshot.unsubscribe(nonSortingCallback, true)
            snapshot
        })
    }

    fun collectChangedRecords(): List<Record> {
        val currentRecords    = dataProvider.getRecords()
        val currentDiff       = ArrayList<Record>()
        // This is the same set object as previousRecords. Removing matches leaves only records
        // gone from the provider, which are unsubscribed below; previousRecords is replaced at the
        // end.
        val copyPrevious      = previousRecords
        for (record in currentRecords.values) {
            if (!copyPrevious.contains(record)) currentDiff.add(record)
            copyPrevious.remove(record)
        }
        // Example: previous {A,B} and current {B,C} subscribe C's snapshot, unsubscribe A's and
        // return both snapshots for the caller to send.
        val changed = currentDiff.map {
            val snapshot = it.sortingSnapshotRecord
            snapshot.subscribe(nonSortingCallback, true)
            snapshot
        } + copyPrevious.map {
            val snapshot = it.sortingSnapshotRecord
            snapshot.unsubscribe(nonSortingCallback, true)
            snapshot
        }
        previousRecords = currentRecords.values.toHashSet()
        return changed
    }

    fun refreshVisibleRecords(preCreated: List<Record> = emptyList()) {
        val viewPort = viewPortDataHolder.getViewPort()
        // Skips the work when nothing forced a refresh and the viewport equals the last one
        // handled.
        if (!refreshPending && viewPort == lastRange) return // no changes
        // Copied because the holder's ViewPortData can be changed in place (ViewPortUpdater does
        // so); keeping the same instance would make the check above always equal.
        lastRange = viewPort?.copy()
        refreshPending = false
        val pendingSub = ArrayList<Record>()
        // Starts as every previously visible record; those still in the window are removed,
        // leaving the ones to unsubscribe.
        val toDelete = visibleRecords.toMutableMap()
        val newVisibleMap = mutableMapOf<Record, Boolean>()
        viewPort?.let { vp ->
            val records = dataProvider.getRecords()
            // The margin on each side is the visible count clamped to 10..30. First 20 and last 25
            // give 6, raised to 10, so indices 10..35 are kept; first 3 and last 5 give 0..15.
            // Indices with no record are skipped, and a null viewport empties the window.
            val els = (vp.lastVisible - vp.firstVisible + 1).coerceIn(10, 30)
            for (i in max(0, vp.firstVisible - els)..vp.lastVisible + els) {
                val record = records[i]
                record?.let {
                    newVisibleMap[it] = true
                    if (!visibleRecords.containsKey(it))    pendingSub.add(it)
                    if (toDelete.containsKey(it))           toDelete.remove(it)
                }
            }
        }
        visibleRecords = newVisibleMap
        toDelete.keys.toList().map {
            it.unsubscribe(sortingCallback, true)
            // After unsubscribing, the listener gets one more notification with null changes for
            // each record leaving the window.
            sortingCallback.onRecordEvent(it, null)
        }
        pendingSub.map { it.subscribe(sortingCallback, true) }

        val allRecords = toDelete.keys.toList() + pendingSub + preCreated
        // Departing records, new ones and snapshots from collectChangedRecords go in one request;
        // nothing is sent when all three are empty.
        if (allRecords.isNotEmpty()) Control.getInstance().sendRecordsList(allRecords)
    }
}
