/*
 * Queued form of a SymbolSearchTask. When run, it hands the portfolio and symbol index back to the
 * listener's symbolSearch, and it keeps the inherited priority.
 */
package app.partition.portfolio;

public class PendingSymbolSearch extends CymeRexLogic.PendingRunnable
{
  public final SymbolSearchTask task;

  public PendingSymbolSearch(SymbolSearchTask paramSymbolSearchTask)
  {
    super();
    task = paramSymbolSearchTask;
  }

  @Override
  public void run()
  {
    task.listener.symbolSearch(task.portfolio, task.symbolIndex);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.symbolSearch symbolIndex:" + task.symbolIndex;
  }
}
