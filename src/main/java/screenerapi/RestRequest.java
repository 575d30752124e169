package screenerapi;

/**
 * A call to the screener web service, described by its method, body and query parameters (a map
 * of names to values, or null for none).
 */
public interface RestRequest {
    String body();

    String method();

    Object queryParams();
}
