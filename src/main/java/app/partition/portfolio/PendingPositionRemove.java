/*
 * Queued form of a PositionRemoveTask that reruns processPositionRemove, so deferral is checked
 * again and the removal may be queued anew. Reports priority 1.
 */
package app.partition.portfolio;

public class PendingPositionRemove extends CymeRexLogic.PendingRunnable
{
  public final PositionRemoveTask task;

  public PendingPositionRemove(PositionRemoveTask paramPositionRemoveTask)
  {
    super();
    task = paramPositionRemoveTask;
  }

  @Override
  public void run()
  {
    PositionRemoveTask.runDeferredRemove(task);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPositionRemoved pending index=" + task.index;
  }

  @Override
  public int getPriority()
  {
    return 1;
  }
}
