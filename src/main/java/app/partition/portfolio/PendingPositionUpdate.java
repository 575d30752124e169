/*
 * Queued form of a PositionUpdateTask that keeps its own copy of the portfolio, position and index
 * that were passed to processPositionUpdate. It replays them through runDeferredUpdate, which may
 * queue the update again if deferral still applies.
 */
package app.partition.portfolio;

import portfolio.Position;

import zalbevio.ZalbeVio;

public class PendingPositionUpdate extends CymeRexLogic.PendingRunnable
{
  /**
   * Stored from the constructor argument, not read from the task's own index field.
   */
  public final int index;
  public final Position position;
  public final ZalbeVio portfolio;
  public final PositionUpdateTask task;

  public PendingPositionUpdate(PositionUpdateTask paramPositionUpdateTask, ZalbeVio paramZalbeVio, Position paramPosition, int paramInt)
  {
    super();
    task = paramPositionUpdateTask;
    portfolio = paramZalbeVio;
    position = paramPosition;
    index = paramInt;
  }

  @Override
  public void run()
  {
    PositionUpdateTask.runDeferredUpdate(task, portfolio, position, index);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPositionChanged pending index=" + index + "; Position:" + position;
  }

  @Override
  public int getPriority()
  {
    return 1;
  }
}
