package lifecycle;

/**
 * What the running platform offers to components that follow the app's lifecycle: whether it is
 * enabled and running, and a way to run work on its thread.
 */
public interface LifecycleCallbacks {

    boolean isEnabled();

    void post(Runnable runnable);

    boolean isRunning();
}
