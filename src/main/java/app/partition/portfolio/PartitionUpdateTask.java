/*
 * Carries a partition change into CymeRexLogic. When run, it calls processPartitionUpdate with the
 * stored portfolio and partition. When the logic asks to defer, it queues a PendingPartitionUpdate
 * that later replays the change through the listener's onPartitionChanged.
 */
package app.partition.portfolio;

import portfolio.Partition;

import zalbevio.ZalbeVio;

public class PartitionUpdateTask
  implements Runnable
{
  public final CymeRexLogic.PortfolioListener listener;
  public final Partition partition;
  public final ZalbeVio portfolio;

  public PartitionUpdateTask(CymeRexLogic.PortfolioListener paramPortfolioListener, ZalbeVio paramZalbeVio, Partition paramPartition)
  {
    listener = paramPortfolioListener;
    portfolio = paramZalbeVio;
    partition = paramPartition;
  }

  @Override
  public void run()
  {
    // Both branches reach the logic through the listener's logic field.
    if (CymeRexLogic.shouldDeferRequest(listener.logic, "processPartitionUpdateInUI")) {
      CymeRexLogic.addPendingRunnable(listener.logic, new PendingPartitionUpdate(this));
      return;
    }
    CymeRexLogic.processPartitionUpdate(listener.logic, portfolio, partition);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPartitionChanged partition:" + partition;
  }
}
