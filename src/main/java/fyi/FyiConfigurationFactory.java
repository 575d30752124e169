package fyi;

/**
 * The FYI configuration source a session provides.
 */
public interface FyiConfigurationFactory {
}
