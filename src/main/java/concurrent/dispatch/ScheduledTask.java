/*
 * Base for schedulable tasks, holding a submission time and a TaskSink; the no-argument
 * constructor uses 0 and TaskConstants.NON_BLOCKING.
 */
package concurrent.dispatch;

public abstract class ScheduledTask implements Runnable {
    public long submissionTime;
    public TaskSink taskContext;

    public ScheduledTask(long j, TaskSink taskSink) {
       this.submissionTime = j;
        this.taskContext = taskSink;
    }

    public ScheduledTask() {
        this(0L, TaskConstants.NON_BLOCKING);
    }
}
