/*
 * Queued form of a PositionAddTask that reruns processPositionAdd. That method checks deferral
 * again and may queue a new pending add. This entry reports priority 1.
 */
package app.partition.portfolio;

public class PendingPositionAdd extends CymeRexLogic.PendingRunnable
{
  public final PositionAddTask task;

  public PendingPositionAdd(PositionAddTask paramPositionAddTask)
  {
    super();
    task = paramPositionAddTask;
  }

  @Override
  public void run()
  {
    PositionAddTask.runDeferredAdd(task);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPositionAdded pending index" + task.index;
  }

  @Override
  public int getPriority()
  {
    return 1;
  }
}
