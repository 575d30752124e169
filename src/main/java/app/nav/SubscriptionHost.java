/*
 * Tracks the live subscriptions: it creates them by key, adds and removes them, pauses or clears
 * them all, and exposes the quote page model.
 */
package app.nav;

import app.quotes2.QuotePageModel;
import atws.shared.activity.base.BaseSubscription;

public interface SubscriptionHost {
  boolean isSubscribed();

  void pauseSubscriptions();

  void clearSubscriptions();

  QuotePageModel getState();

  void removeSubscription(BaseSubscription sub);

  BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key);

  void addSubscription(BaseSubscription sub);
}
