/*
 * Carries a position insertion at an index into CymeRexLogic. processPositionAdd either calls the
 * logic's processPositionAdd or, while the logic asks to defer, queues a PendingPositionAdd. That
 * entry later calls back through runDeferredAdd and repeats the same check.
 */
package app.partition.portfolio;

import portfolio.Position;

import zalbevio.ZalbeVio;

public class PositionAddTask
  implements Runnable
{
  public final CymeRexLogic.PortfolioListener listener;
  public final ZalbeVio portfolio;
  public final Position position;
  public final int index;

  public PositionAddTask(CymeRexLogic.PortfolioListener paramPortfolioListener, int paramInt, ZalbeVio paramZalbeVio, Position paramPosition)
  {
    listener = paramPortfolioListener;
    index = paramInt;
    portfolio = paramZalbeVio;
    position = paramPosition;
  }

  public final void processPositionAdd()
  {
    if (CymeRexLogic.shouldDeferRequest(listener.logic, "processPositionAddInUI")) {
      CymeRexLogic.addPendingRunnable(listener.logic, new PendingPositionAdd(this));
      return;
    }
    CymeRexLogic.processPositionAdd(listener.logic, portfolio, position, index);
  }

  @Override
  public void run()
  {
    processPositionAdd();
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPositionAdded index" + index;
  }

  /**
   * Static bridge from PendingPositionAdd back to processPositionAdd.
   */
  public static void runDeferredAdd(PositionAddTask paramPositionAddTask) {
    paramPositionAddTask.processPositionAdd();
  }
}
