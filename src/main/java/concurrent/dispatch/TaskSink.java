/*
 * RunnableTask calls execute after its block, and getTaskMode chooses the scheduler flag.
 */
package concurrent.dispatch;

public interface TaskSink  {
    void execute();
    int getTaskMode();
}
