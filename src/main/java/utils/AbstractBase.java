package utils;

/**
 * Abstract base class.
 */
public abstract class AbstractBase {
}
