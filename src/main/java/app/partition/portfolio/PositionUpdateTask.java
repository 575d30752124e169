/*
 * Carries a changed position at an index into CymeRexLogic. run passes the stored fields to
 * processPositionUpdate, which either calls the logic's processPositionUpdate or, when the logic
 * asks to defer, queues a PendingPositionUpdate holding the same arguments. That entry later
 * returns through runDeferredUpdate.
 */
package app.partition.portfolio;

import portfolio.Position;

import zalbevio.ZalbeVio;

public class PositionUpdateTask
  implements Runnable
{
  public final CymeRexLogic.PortfolioListener listener;
  public final ZalbeVio portfolio;
  public final Position position;
  public final int index;

  public PositionUpdateTask(CymeRexLogic.PortfolioListener paramPortfolioListener, ZalbeVio paramZalbeVio, Position paramPosition, int paramInt)
  {
    listener = paramPortfolioListener;
    portfolio = paramZalbeVio;
    position = paramPosition;
    index = paramInt;
  }

  /**
   * Works on its arguments rather than the fields, so a deferred replay uses exactly the values
   * captured in the pending entry.
   */
  public final void processPositionUpdate(ZalbeVio paramZalbeVio, Position paramPosition, int paramInt) {
    if (CymeRexLogic.shouldDeferRequest(listener.logic, "processPositionUpdateInUI")) {
      CymeRexLogic.addPendingRunnable(listener.logic, new PendingPositionUpdate(this, paramZalbeVio, paramPosition, paramInt));
      return;
    }
    CymeRexLogic.processPositionUpdate(listener.logic, paramZalbeVio, paramPosition, paramInt);
  }

  @Override
  public void run()
  {
    processPositionUpdate(portfolio, position, index);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPositionChanged index" + index;
  }

  public static void runDeferredUpdate(PositionUpdateTask paramPositionUpdateTask, ZalbeVio paramZalbeVio, Position paramPosition, int paramInt) {
    paramPositionUpdateTask.processPositionUpdate(paramZalbeVio, paramPosition, paramInt);
  }
}
