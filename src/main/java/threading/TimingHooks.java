package threading;

/**
 * Where platform work runs: on the platform's thread, or right away when that is safe.
 */
public interface TimingHooks {

    /** Runs the task on the platform's (main) thread. */
    void runOnPlatform(Runnable runnable);

    /** Runs the task now in the foreground, else on the platform's thread. */
    void runSafely(Runnable runnable);
}
