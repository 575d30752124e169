package utils;

/**
 * The built-in submission settings: the user may retry, nothing retries by itself.
 */
public class DefaultSettings implements Settings2 {
    @Override
    public boolean isRetryAvailable() {
        return true;
    }

    @Override
    public boolean isAutoRetry() {
        return false;
    }
}
