package events;

/**
 * The platform's record of a logged object event.
 */
public interface EventRecord extends EventResult {
}
