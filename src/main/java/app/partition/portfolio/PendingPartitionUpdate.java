/*
 * Queued form of a PartitionUpdateTask. When run, it hands the stored portfolio and partition back
 * to the listener's onPartitionChanged, and it keeps the inherited priority.
 */
package app.partition.portfolio;

public class PendingPartitionUpdate extends CymeRexLogic.PendingRunnable
{
  public final PartitionUpdateTask task;

  public PendingPartitionUpdate(PartitionUpdateTask paramPartitionUpdateTask)
  {
    super();
    task = paramPartitionUpdateTask;
  }

  @Override
  public void run()
  {
    task.listener.onPartitionChanged(task.portfolio, task.partition);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPartitionChanged pending partition:" + task.partition;
  }
}
