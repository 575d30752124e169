/*
 * Queued form of a MultiplePositionsUpdateTask. When run, it passes the stored portfolio and
 * selection back to the listener's onPositionsChanged rather than straight to processing, and it
 * reports priority 1.
 */
package app.partition.portfolio;

public class PendingMultiplePositionsUpdate extends CymeRexLogic.PendingRunnable
{
  public final MultiplePositionsUpdateTask task;

  public PendingMultiplePositionsUpdate(MultiplePositionsUpdateTask paramMultiplePositionsUpdateTask)
  {
    super();
    task = paramMultiplePositionsUpdateTask;
  }

  @Override
  public void run()
  {
    task.listener.onPositionsChanged(task.portfolio, task.positions);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPositionsChanged pending update=" + task.positions;
  }

  @Override
  public int getPriority()
  {
    return 1;
  }
}
