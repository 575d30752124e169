package app.http2;

/**
 * The portal tasks the user still has to complete (CQE service "pending_portal_tasks"): where to
 * do them, how many, the message and the button text.
 */
public class CqePendingTasksInfo {

    public static final CqePendingTasksInfo EMPTY = new CqePendingTasksInfo(null, 0, null, null);

    public final String url;
    public final int taskCount;
    public final String message;
    public final String button;

    public CqePendingTasksInfo(String url, int taskCount, String message, String button) {
        this.url = url;
        this.taskCount = taskCount;
        this.message = message;
        this.button = button;
    }

    public boolean hasTasks() {
        return taskCount > 0 && url != null && !url.isEmpty();
    }

    /** The portal page of the tasks is known. */
    public boolean isAvailable() {
        return url != null && !url.isEmpty();
    }

    public boolean hasPendingTasks() {
        return hasTasks();
    }

    public int getPendingCount() {
        return taskCount;
    }

    public String url() {
        return url;
    }

    public String getPage() {
        return url;
    }

    public String message() {
        return message;
    }

    public String button() {
        return button;
    }

    @Override
    public String toString() {
        return "CqePendingTasksInfo[" + taskCount + " " + url + "]";
    }
}
