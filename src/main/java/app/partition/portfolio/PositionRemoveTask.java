/*
 * Carries a position removal at an index into CymeRexLogic. processPositionRemove either calls
 * processPositionDelete or, when the logic asks to defer, queues a PendingPositionRemove. That
 * entry later returns through runDeferredRemove and checks again.
 */
package app.partition.portfolio;

import zalbevio.ZalbeVio;

public class PositionRemoveTask
  implements Runnable
{
  public final CymeRexLogic.PortfolioListener listener;
  public final ZalbeVio portfolio;
  /**
   * Fixed at construction and passed on unchanged, however long the removal stays queued.
   */
  public final int index;

  public PositionRemoveTask(CymeRexLogic.PortfolioListener paramPortfolioListener, int paramInt, ZalbeVio paramZalbeVio)
  {
    listener = paramPortfolioListener;
    index = paramInt;
    portfolio = paramZalbeVio;
  }

  public final void processPositionRemove()
  {
    if (CymeRexLogic.shouldDeferRequest(listener.logic, "processPositionDeleteInUI")) {
      CymeRexLogic.addPendingRunnable(listener.logic, new PendingPositionRemove(this));
      return;
    }
    CymeRexLogic.processPositionDelete(listener.logic, portfolio, index);
  }

  @Override
  public void run()
  {
    processPositionRemove();
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPositionRemoved index=" + index;
  }

  public static void runDeferredRemove(PositionRemoveTask paramPositionRemoveTask) {
    paramPositionRemoveTask.processPositionRemove();
  }
}
