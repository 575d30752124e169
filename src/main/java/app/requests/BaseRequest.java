package app.requests;

/**
 * Base of the web data requests: value objects that say what to ask for; each gives its own
 * parameters and fields.
 */
public abstract class BaseRequest {
}
