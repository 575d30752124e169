package app.subscriptions;

import app.quotes.QuotesSubscription;

/**
 * Remembers which quotes subscription receives the watchlist events: the last one registered.
 */
public final class SubscriptionTracker {

    private static volatile String subscriptionKey;

    private SubscriptionTracker() {
    }

    public static void setSubscription(QuotesSubscription subscription) {
        subscriptionKey = subscription != null ? subscription.getSubscriptionKey() : null;
    }

    public static String getSubscriptionKey() {
        return subscriptionKey;
    }
}
