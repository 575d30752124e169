package events;

/**
 * An activity that takes part in the app's activity events.
 */
public interface ActivityListener {
}
