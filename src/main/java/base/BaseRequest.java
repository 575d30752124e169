package base;

/**
 * Base of the screener metadata values (theme groups and options): value objects compared by
 * their own fields.
 */
public abstract class BaseRequest {
}
