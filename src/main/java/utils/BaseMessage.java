package utils;

/**
 * A record read from a server message, as table models build their rows from.
 */
public interface BaseMessage {
}
