/*
 * Receives an AsyncCall's outcome: an OkHttp Response on completion, or an IOException on failure.
 */
package app.http;

import java.io.IOException;

import okhttp3.Response;

public interface CallCallback {
    void onResponse(AsyncCall call, Response response);

    void onFailure(AsyncCall call, IOException e);
}
