package app.subscriptions;

import app.quotes.QuotesSubscription;

/**
 * Remembers which quotes subscription receives the watchlist events: the last one registered, which
 * SubscriptionMgr also holds (getWatchlistSubscription finds it there).
 */
public final class SubscriptionTracker {

    private static volatile String subscriptionKey;

    private SubscriptionTracker() {
    }

    public static void setSubscription(QuotesSubscription subscription) {
        subscriptionKey = subscription != null ? subscription.getSubscriptionKey() : null;
        if (subscription != null) {
            app.attrs.SubscriptionMgr.setSubscription(subscription);
        }
    }

    public static String getSubscriptionKey() {
        return subscriptionKey;
    }
}
