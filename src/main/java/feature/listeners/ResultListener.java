/*
 * Callback contract with an activity check plus notifications for named events, requests and
 * subscriptions.
 */
package feature.listeners;

import messages.Request;
import atws.shared.activity.base.Subscription;

public interface ResultListener {
    boolean isActive();

    void onEvent(String name, Object value);

    void onRequest(Request request);

    void onSubscribed(Subscription subscription);
}
