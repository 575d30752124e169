package app.events2;

/**
 * Data logic that one view at a time registers with; the view is told through its callback.
 */
public interface SubscriptionLogic {
    void register(EventCallback viewLogic);

    void unregister();
}
