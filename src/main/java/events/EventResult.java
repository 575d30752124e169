package events;

/**
 * What the app host gives back for an object event it logged.
 */
public interface EventResult {
}
