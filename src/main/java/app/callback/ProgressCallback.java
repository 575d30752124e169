package app.callback;

/**
 * A listener of the progress of a running exchange (the heartbeat's answers).
 */
public interface ProgressCallback {
}
