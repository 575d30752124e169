package app.http;

import java.io.IOException;

/**
 * An async call reports either its HTTP response or its IOException through this callback.
 */
public interface CallCallback {
    void onResponse(AsyncCall call, HttpResponse response);

    void onFailure(AsyncCall call, IOException e);
}
