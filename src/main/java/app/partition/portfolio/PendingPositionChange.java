/*
 * Queued form of a PositionChangeTask that keeps the Position taken when the change arrived. It
 * replays that position through handlePositionChanged, which checks deferral again and only then
 * looks up the holder's index. Reports priority 1.
 */
package app.partition.portfolio;

import portfolio.Position;

public class PendingPositionChange extends CymeRexLogic.PendingRunnable
{
  public final Position position;
  public final PositionChangeTask task;

  public PendingPositionChange(PositionChangeTask paramPositionChangeTask, Position paramPosition)
  {
    super();
    task = paramPositionChangeTask;
    position = paramPosition;
  }

  @Override
  public void run()
  {
    PositionChangeTask.notifyPendingPosition(task, position);
  }

  @Override
  public String toString()
  {
    return "CymeRexLogic.onPositionChanged pending Position:" + position;
  }

  @Override
  public int getPriority()
  {
    return 1;
  }
}
