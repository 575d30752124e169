/*
 * Queued form of a PortfolioUpdateTask. When run, it logs the batch size and flags if debugging is
 * on, then re-enters processPortfolio. The animation check, the scroll and the deferral check
 * therefore all run again.
 */
package app.partition.portfolio;

import control.Control;

public class PendingPortfolioUpdate extends CymeRexLogic.PendingRunnable
{
  public final PortfolioUpdateTask task;

  public PendingPortfolioUpdate(PortfolioUpdateTask paramPortfolioUpdateTask)
  {
    super();
    task = paramPortfolioUpdateTask;
  }

  @Override
  public void run()
  {
    if (Control.isDebugEnabled()) {
      CymeRexLogic.getLog().log("IntZalbeVioListener.onPortfolio().delayed positions.len=" + task.positions.length + "; viewportPosition=" + task.viewportPosition + "; onPartitionTree=" + task.partitionTree);
    }

    PortfolioUpdateTask.runDeferred(task);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPortfolio pending";
  }
}
