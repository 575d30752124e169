/*
 * Carries a symbol search for a portfolio into CymeRexLogic. run calls processSymbolSearch with
 * the stored index. When the logic asks to defer, it instead queues a PendingSymbolSearch, which
 * later re-enters through the listener's symbolSearch.
 */
package app.partition.portfolio;

import zalbevio.ZalbeVio;

public class SymbolSearchTask
  implements Runnable
{
  public final CymeRexLogic.PortfolioListener listener;
  public final ZalbeVio portfolio;
  /**
   * A boxed Integer, so it can hold null; it is passed on as is.
   */
  public final Integer symbolIndex;

  public SymbolSearchTask(CymeRexLogic.PortfolioListener paramPortfolioListener, ZalbeVio paramZalbeVio, Integer paramInteger)
  {
    listener = paramPortfolioListener;
    portfolio = paramZalbeVio;
    symbolIndex = paramInteger;
  }

  @Override
  public void run()
  {
    if (CymeRexLogic.shouldDeferRequest(listener.logic, "processSymbolSearchInUI")) {
      CymeRexLogic.addPendingRunnable(listener.logic, new PendingSymbolSearch(this));
      return;
    }
    CymeRexLogic.processSymbolSearch(listener.logic, portfolio, symbolIndex);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.symbolSearch";
  }
}
