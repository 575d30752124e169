/*
 * Handle on an OkHttp request that can cancel it and test given text, or a status code with a
 * reason, for acceptance.
 */
package app.http;

import okhttp3.Request;

public interface CallHandle {
    Request getRequest();

    boolean accepts(String text);
    
    void cancel();

    boolean acceptsEndpoint(int code, String reason);
}
