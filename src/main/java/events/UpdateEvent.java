package events;

/**
 * An update of an order entry's state, as its callback is told.
 */
public interface UpdateEvent {
}
