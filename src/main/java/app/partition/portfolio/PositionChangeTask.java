/*
 * Pushes one holder's merged position into CymeRexLogic as a position update. The holder's index
 * is looked up in the current portfolio storage at processing time. When the logic asks to defer,
 * the position is queued in a PendingPositionChange and replayed later.
 */
package app.partition.portfolio;

import portfolio.Position;

import zalbevio.PortfolioHolder;
import zalbevio.ZalbeVio;

public class PositionChangeTask
  implements Runnable
{
  public final PortfolioHolder holder;
  public final CymeRexLogic logic;

  public PositionChangeTask(CymeRexLogic paramCymeRexLogic, PortfolioHolder paramPortfolioHolder)
  {
    logic = paramCymeRexLogic;
    holder = paramPortfolioHolder;
  }

  public final void handlePositionChanged(Position paramPosition) {
    if (CymeRexLogic.shouldDeferRequest(logic, "notifyPositionChanged")) {
      CymeRexLogic.addPendingRunnable(logic, new PendingPositionChange(this, paramPosition));
      return;
    }
    // With no current portfolio the change is dropped. The index comes from indexOf on the storage
    // entries at this moment, not from when the change was posted.
    ZalbeVio localZalbeVio = CymeRexLogic.getPortfolio(logic);
    if (localZalbeVio != null) {
      int i = CymeRexLogic.getPortfolio(logic).getStorageEntries().indexOf(holder);
      CymeRexLogic.processPositionUpdate(logic, localZalbeVio, paramPosition, i);
    }
  }

  @Override
  public void run()
  {
    handlePositionChanged(holder.getMerged());
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.notifyPositionChanged symbol=" + holder.getName();
  }

  public static void notifyPendingPosition(PositionChangeTask paramPositionChangeTask, Position paramPosition) {
    paramPositionChangeTask.handlePositionChanged(paramPosition);
  }
}
