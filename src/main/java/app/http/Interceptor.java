/*
 * Hook that takes a Chain, which exposes the current OkHttp request, a way to proceed with a
 * request and the AsyncCall, and returns a Response.
 */
package app.http;

import okhttp3.Request;
import okhttp3.Response;

public interface Interceptor {
    Response intercept(Chain chain);

    interface Chain {
        Request request();

        Response proceed(Request request);

        AsyncCall call();
    }
}
