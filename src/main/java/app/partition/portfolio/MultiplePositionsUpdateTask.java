/*
 * Carries a change to several positions of a portfolio into CymeRexLogic. When run, it hands the
 * portfolio and selection to processPortfolioUpdate. If the logic asks to defer, it instead queues
 * a PendingMultiplePositionsUpdate, which later replays the change through the listener.
 */
package app.partition.portfolio;

import zalbevio.PortfolioSelection;
import zalbevio.ZalbeVio;

public class MultiplePositionsUpdateTask
  implements Runnable
{
  public final CymeRexLogic.PortfolioListener listener;
  public final ZalbeVio portfolio;
  public final PortfolioSelection positions;

  public MultiplePositionsUpdateTask(CymeRexLogic.PortfolioListener paramPortfolioListener, ZalbeVio paramZalbeVio, PortfolioSelection paramPortfolioSelection)
  {
    listener = paramPortfolioListener;
    portfolio = paramZalbeVio;
    positions = paramPortfolioSelection;
  }

  @Override
  public void run()
  {
    // Returning right after queuing keeps the update from also being processed now.
    if (CymeRexLogic.shouldDeferRequest(listener.logic, "processMultiplePositionsUpdateInUI")) {
      CymeRexLogic.addPendingRunnable(listener.logic, new PendingMultiplePositionsUpdate(this));
      return;
    }
    CymeRexLogic.processPortfolioUpdate(listener.logic, portfolio, positions);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPositionsChanged update=" + positions;
  }
}
