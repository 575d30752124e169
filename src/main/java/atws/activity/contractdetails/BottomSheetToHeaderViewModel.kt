/*
 * Shares contract state between a bottom sheet and its header through LiveData: producers post
 * position, opposite-position, related-count, order-count and account values into the mutable
 * fields. Each input sets a slot in a five-flag array, and updateTitleMode picks one TitleMode
 * from those flags by priority. titleMode in turn decides which snapshot positionMktData forwards,
 * while changedDataType tells observers that the selected account changed. Because the
 * opposite-position flag reads the position flag, the position snapshot needs to arrive before the
 * opposite one.
 */
package atws.activity.contractdetails

import account.Account
import app.base3.BaseOrderRow
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import control.Record
import atws.shared.ui.table.ColumnDrawHelper
import atws.shared.util.BaseUIUtil

class BottomSheetToHeaderViewModel : ViewModel() {

    val positionData = MutableLiveData<ContractSnapshot>()
    val oppositePositionData = MutableLiveData<ContractSnapshot>()
    val relatedCountData = MutableLiveData<Int>()
    val orderCountData = MutableLiveData<CountSummary>()
    val selectedAccountData = MutableLiveData<Account>()
    val extraData = MutableLiveData<BaseOrderRow?>()

    /**
     * Starts with the default mode so observers have a value before anything is posted.
     */
    val pnLModeData = MutableLiveData<ContractDetailsPnLMode>().apply {
        value = ContractDetailsPnLMode.defaultMode()
    }

    /**
     * Each source handler updates its flags and recomputes the mode; MediatorLiveData listens to
     * these sources only while titleMode itself has an active observer.
     */
    val titleMode = MediatorLiveData<TitleMode>().apply {
        addSource(positionData) { onPositionChanged(it) }
        addSource(oppositePositionData) { onOppositePositionChanged(it) }
        addSource(relatedCountData) { onRelatedCountChanged(it) }
        addSource(orderCountData) { onOrderCountChanged(it) }
    }

    val changedDataType = MediatorLiveData<ChangedDataType>().apply {
        addSource(selectedAccountData) { onAccountChanged(it) }
    }

    /**
     * A snapshot passes through only if the current titleMode allows it, so while titleMode is
     * still null nothing is forwarded.
     */
    val positionMktData = MediatorLiveData<ContractSnapshot>().apply {
        addSource(positionData) { forwardPositionMktData(this@BottomSheetToHeaderViewModel, this, it) }
        addSource(oppositePositionData) { forwardOppositePositionMktData(this@BottomSheetToHeaderViewModel, this, it) }
    }

    private val flags = BooleanArray(5)
        .apply { // there are always 5 flags: HAS_POSITION, HAS_PARTITIONED_POSITION, HAS_RELATED_POSITIONS, HAS_ORDERS, HAS_OPPOSITE_POSITIONS
            this[0] = false // HAS_POSITION
            this[1] = false // HAS_PARTITIONED_POSITION
            this[2] = false // HAS_RELATED_POSITIONS
            this[3] = false // HAS_ORDERS
            this[4] = false // HAS_OPPOSITE_POSITIONS
        }

    fun isOrdersMode() = titleMode.value == TitleMode.ORDERS
    fun isMelroViaMode() = titleMode.value == TitleMode.RELATED_POSITIONS

    private fun onPositionChanged(position: ContractSnapshot) {
        // Also counts as a position when the record has one and the snapshot reports an opposite
        // position, e.g. hasPosition false, position() non-null and hasOppositePosition true give
        // true.
        flags[0] = position.hasPosition || (position.record.position() != null && position.hasOppositePosition)
        flags[1] = position.isPartitioned
        updateTitleMode()
    }

    private fun onOppositePositionChanged(oppositePosition: ContractSnapshot) {
        // Set only while flag 0 is false, so an opposite position never outranks a position
        // already reported; the result reflects flag 0 as it stood when this snapshot arrived.
        flags[4] = !flags[0] /*HAS_POSITION*/ && (oppositePosition.hasPosition || oppositePosition.hasOppositePosition)
        flags[1] = oppositePosition.isPartitioned
        updateTitleMode()
    }

    private fun onRelatedCountChanged(relatedCount: Int) {
        flags[2] = relatedCount > 0
        updateTitleMode()
    }

    private fun onOrderCountChanged(orderCount: CountSummary) {
        // Only the orders count matters here; the partition and related counts in the summary are
        // not read.
        flags[3] = orderCount.ordersCount > 0
        updateTitleMode()
    }

    private fun onAccountChanged(@Suppress("UNUSED_PARAMETER") account: Account) {
        // Fires on every account change whatever the account is; SELECTED_ACCOUNT is the only
        // value assigned in this class.
        changedDataType.value = ChangedDataType.SELECTED_ACCOUNT
    }

    /**
     * Public so callers can re-evaluate the mode; flags are checked in fixed priority. Example:
     * partitioned false, position true, related true gives POSITION; no position, no opposite,
     * related count 3 and orders 2 give RELATED_POSITIONS.
     */
    fun updateTitleMode() {
        val currentTitleMode = when {
            flags[1] /*HAS_PARTITIONED_POSITION*/ -> TitleMode.PARTITIONED_POSITION
            flags[0] /*HAS_POSITION*/ -> TitleMode.POSITION
            flags[4] /*HAS_OPPOSITE_POSITIONS*/ -> TitleMode.OPPOSITE_POSITION
            flags[2] /*HAS_RELATED_POSITIONS*/ -> TitleMode.RELATED_POSITIONS
            flags[3] /*HAS_ORDERS*/ -> TitleMode.ORDERS
            else -> TitleMode.NONE
        }
        // Skips re-emitting an equal mode, so observers see only real transitions.
        if (currentTitleMode != titleMode.value) {
            titleMode.value = currentTitleMode
        }
    }

    /**
     * Immutable holder of one contract's header values; the getters below derive display values
     * from record on each call.
     */
    class ContractSnapshot(record: Record, symbol: String?, hasPosition: Boolean, hasOppositePosition: Boolean, isEligible: Boolean, isPartitioned: Boolean,
        positionCount: Int, description: String?, isActive: Boolean, sortOrder: Int, accountId: String?
    ) {
        val record = record
        val symbol = symbol
        val hasPosition = hasPosition
        val hasOppositePosition = hasOppositePosition
        val isEligible = isEligible
        val isPartitioned = isPartitioned
        val positionCount = positionCount
        val description = description
        val isActive = isActive
        val sortOrder = sortOrder
        val accountId = accountId

        /** The record whose position values (P&L, average price, market value) the header shows. */
        fun getViewModel(): Record = record

        /** The colour code of the P&L texts: the record's market-data show mode. */
        fun getBaseValue(): Int = BaseUIUtil.getMktDataShowModeForRecord(record, record.mktDataAvailability(), false)

        /** Whether the P&L is shown emphasised. */
        fun getFlag(): Boolean = record.pnlDisplayMode()

        /** The decimals of the average price beyond the record's precision (see ColumnDrawHelper). */
        fun getPadding(): Int = ColumnDrawHelper.computeDecimalPadding(record.getAvgPrice(), record.getPrecision())
    }

    class CountSummary(ordersCount: Int, partitionCount: Int, relatedCount: Int) {
        val ordersCount = ordersCount
        val partitionCount = partitionCount
        val relatedCount = relatedCount
    }

    /**
     * Each constant answers which header parts to show and which snapshot streams to update;
     * constants without a body use the defaults at the bottom.
     */
    enum class TitleMode {
        POSITION() {

            override fun showMarketData() = true
            override fun showEcSideBadge() = true
        },

        /**
         * Inverts the defaults: only the opposite-position data and market data are updated.
         */
        OPPOSITE_POSITION() {

            override fun showMarketData() = POSITION.showMarketData()
            override fun updatePositionData() = false

            override fun updatePositionMktData() = false
            override fun updateOppositePositionData() = true

            override fun updateOppositePositionMktData() = true
            override fun showEcSideBadge() = true
        },

        PARTITIONED_POSITION() {

            override fun showMarketData() = POSITION.showMarketData()
            override fun showEcSideBadge() = true
        },

        RELATED_POSITIONS,

        ORDERS,

        NONE;

        open fun showMarketData() = false

        open fun updatePositionData() = true
        open fun updateOppositePositionData() = false

        open fun updatePositionMktData() = true
        open fun updateOppositePositionMktData() = false

        open fun showEcSideBadge() = false
    }

    enum class ChangedDataType {
        SELECTED_ACCOUNT, NONE
    }

    companion object {
        /**
         * Reads titleMode at the moment the snapshot arrives, so a later mode change does not
         * replay an earlier snapshot.
         */
        private fun forwardPositionMktData(model: BottomSheetToHeaderViewModel, dest: MediatorLiveData<ContractSnapshot>, src: ContractSnapshot) {
            if (model.titleMode.value?.updatePositionMktData() == true) {
                dest.value = src
            }
        }

        private fun forwardOppositePositionMktData(model: BottomSheetToHeaderViewModel, dest: MediatorLiveData<ContractSnapshot>, src: ContractSnapshot) {
            if (model.titleMode.value?.updateOppositePositionMktData() == true) {
                dest.value = src
            }
        }
    }
}
