/*
 * Decides whether a stock record's position has account partitions worth showing. A partition is
 * visible when it is not hidden and either holds a non-zero position or, outside the Impact app
 * type, has a valid price. A record is eligible only when the server supports partition
 * allocation, the record carries at least one partition, and it is a stock. hasEligiblePartitions
 * combines eligibility with the visibility filter.
 */
package atws.activity.contractdetails

import app.contracts.SecurityType

import control.AppType
import control.Control
import control.Record

import portfolio.AccountSummaryData
import portfolio.PartitionAllocationData
import portfolio.PositionUtils

object PartitionAllocationUtils {
    @JvmStatic
    fun getFilteredPartitions(data: PartitionAllocationData) =
            data.getPartitionsForCriteria { partition ->
                isPartitionVisible(partition)
            }

    @JvmStatic
    fun isPartitionVisible(partition: AccountSummaryData): Boolean =
            !partition.isHidden &&
            (PositionUtils.isNonZeroNumber(partition.positionValue) ||
                    (!AppType.impact() && PositionUtils.hasValidPrice(partition)))

    @JvmStatic
    fun hasEligiblePartitions(record: Record): Boolean {
        if (isEligibleForPartitionAllocation(record)) {
            val allocationData = record.partitionAllocationData
            // The record can be eligible yet still report false when every partition is hidden or
            // fails the visibility rule.
            val hasAny = PartitionAllocationData.hasAny(getFilteredPartitions(allocationData))
            if (hasAny) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun isEligibleForPartitionAllocation(record: Record): Boolean {
        return Control.getInstance().serverFeatures
            .isPartitionAllocationSupported && portfolio.PartitionAllocationData.hasAny(record.partitionAllocationData?.partitions)
                && SecurityType.fromCode(record.secType) === SecurityType.STOCK
    }

}
