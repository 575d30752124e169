/*
 * Carries a full portfolio snapshot into CymeRexLogic: positions, viewport position and a
 * partition-tree flag. When a partition tree arrives, processPortfolio first resets any running or
 * pending expand animation, and it always scrolls to position 1. It then either hands everything
 * to processPortfolioHolderUpdate or queues a PendingPortfolioUpdate, which later calls back
 * through runDeferred.
 */
package app.partition.portfolio;

import portfolio.Position;

import zalbevio.ZalbeVio;

public class PortfolioUpdateTask
  implements Runnable
{
  public final boolean partitionTree;
  public final CymeRexLogic.PortfolioListener listener;
  public final Position[] positions;
  public final ZalbeVio portfolio;
  public final int viewportPosition;

  public PortfolioUpdateTask(CymeRexLogic.PortfolioListener paramPortfolioListener, boolean paramBoolean, Position[] paramArrayOfPosition, int paramInt, ZalbeVio paramZalbeVio)
  {
    listener = paramPortfolioListener;
    partitionTree = paramBoolean;
    positions = paramArrayOfPosition;
    viewportPosition = paramInt;
    portfolio = paramZalbeVio;
  }

  public final void processPortfolio() {
    // Only partition-tree snapshots trigger the reset; other snapshots leave a running animation
    // alone.
    if ((partitionTree) && (listener.logic.isAnimatingOrPending())) {
      CymeRexLogic.getLog().err("got PartitionTree while animationRunning=" + CymeRexLogic.isAnimationRunning(listener.logic) + ", pendingPortfolioHolderExpand=" + CymeRexLogic.isPendingExpand(listener.logic) + "; rows.size=" + CymeRexLogic.getTable(listener.logic).getRowCount() + ". resetting ");

      CymeRexLogic.afterExpandAnimationCallback(listener.logic, false);

      CymeRexLogic.setPendingPortfolioHolderExpand(listener.logic, false);
      CymeRexLogic.getLog().log(" set pendingPortfolioHolderExpand to false; animationRunning to false");
    }

    // The scroll runs before the deferral check, so it also happens for snapshots that end up
    // queued.
    CymeRexLogic.scrollToPosition(listener.logic, 1);

    if (CymeRexLogic.shouldDeferRequest(listener.logic, "processPortfolioInUI")) {
      CymeRexLogic.addPendingRunnable(listener.logic, new PendingPortfolioUpdate(this));
      return;
    }
    CymeRexLogic.processPortfolioHolderUpdate(listener.logic, portfolio, positions, viewportPosition, partitionTree);
  }

  @Override
  public void run()
  {
    processPortfolio();
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPortfolio";
  }

  /**
   * Entry point that PendingPortfolioUpdate uses to reach processPortfolio.
   */
  public static void runDeferred(PortfolioUpdateTask paramPortfolioUpdateTask) {
    paramPortfolioUpdateTask.processPortfolio();
  }
}
