/*
 * Contract for objects that report a string name identifying their subscription.
 */
package app.subscription;

public interface NamedSubscription {
    String getSubscriptionName();
}
