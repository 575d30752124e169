package concurrent.dispatch;

import kotlinx.coroutines.scheduling.TasksKt;

/**
 * The scheduler's settings as the coroutine library sets them (its system properties read once),
 * and the two task contexts: mode 0 for tasks that don't block, 1 for those that may.
 */
public abstract class TaskConstants {
    public static final int CORE_POOL_SIZE = TasksKt.CORE_POOL_SIZE;
    public static final int MAX_POOL_SIZE = TasksKt.MAX_POOL_SIZE;
    public static final long IDLE_WORKER_KEEP_ALIVE_NS = TasksKt.IDLE_WORKER_KEEP_ALIVE_NS;

    public static final TaskSink NON_BLOCKING = new Context(0);
    public static final TaskSink BLOCKING = new Context(1);

    /** A task context; nothing is left to do after a task of it has run. */
    private static final class Context implements TaskSink {
        private final int taskMode;

        Context(int taskMode) {
            this.taskMode = taskMode;
        }

        @Override
        public void execute() {
        }

        @Override
        public int getTaskMode() {
            return taskMode;
        }

        @Override
        public String toString() {
            return taskMode == 1 ? "Blocking" : "Non-blocking";
        }
    }
}
