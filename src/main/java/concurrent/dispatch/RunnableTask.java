/*
 * Wraps a Runnable with a submission time and a TaskSink, and calls the sink's execute after the
 * block runs.
 */
package concurrent.dispatch;

import coroutines.DebugStrings;

public final class RunnableTask extends ScheduledTask {
    public final Runnable block;

    public RunnableTask(Runnable runnable, long j, TaskSink taskSink) {
        super(j, taskSink);
        this.block = runnable;
    }

    @Override
    public void run() {
        try {
            this.block.run();
        } finally {
            // Running execute in finally means the sink is called even when the block throws,
            // while the exception still propagates.
            this.taskContext.execute();
        }
    }

    @Override
    public String toString() {
        return "Task[" + DebugStrings.className(this.block) + '@' + DebugStrings.hexAddress(this.block) + ", " + this.submissionTime + ", " + this.taskContext + ']';
    }
}
