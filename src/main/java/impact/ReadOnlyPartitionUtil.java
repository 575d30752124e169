/*
 * Holds a static readOnly flag, false by default, and passes a partition id to
 * ReadOnlyPartitionActivity.showPartitionById.
 */
package impact;

import atws.activity.partitions.ReadOnlyPartitionActivity;

public abstract class ReadOnlyPartitionUtil {

    public static boolean readOnly = false;

    public static void showReadOnlyMessage(String partitionId) {
        ReadOnlyPartitionActivity.showPartitionById(partitionId);
    }
}
