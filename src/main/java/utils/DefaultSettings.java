package utils;

/**
 * The built-in settings: the user may retry a submission and nothing retries by itself; the trades
 * screen and its unlimited list are on, and closed orders leave the order views.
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

    @Override
    public boolean isTradesActivityEnabled() {
        return true;
    }

    @Override
    public boolean isUnlimitedTradesVisible() {
        return true;
    }

    @Override
    public boolean keepsClosedOrders() {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
