package cymerex

import app.partition.portfolio.CymeRexRow
import app.partition.portfolio.PartitionedRowsAnimation

/**
 * Animations of the partitioned portfolio rows.
 */
object AnimationHelper {

    /**
     * One expand or collapse animation that several rows take part in, with the row whose tap
     * started it.
     */
    class SharedAnimation(val animation: PartitionedRowsAnimation, val sourceRow: CymeRexRow)
}
