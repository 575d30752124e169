package app.http2;

import http.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import utils.CommonUtils2;

/**
 * Sends the GET requests of the SSO-authenticated REST services on the given executor. The
 * requests pass their name first and their address second. The response body goes to the callback
 * as the second string of a BaseHttpResult (parseResponse may read the stream itself); a 401 asks the
 * callback whether to repeat; a retryable callback gets one more attempt after an I/O error.
 */
public class RequestSender {

    public static final int TIMEOUT_MS = 30000;
    public static final RequestSender INSTANCE = new RequestSender();

    public static RequestSender getInstance() {
        return INSTANCE;
    }

    public void sendRequest(final String serviceName, final String url, final Map headers, final String requestTag,
                            final HttpCallback callback, ExecutorService executor) {
        executor.execute(() -> run(serviceName, url, headers, requestTag, callback, 0));
    }

    public void run(String serviceName, String url, Map headers, String requestTag, HttpCallback callback, int attempt) {
        HttpConnection conn = null;
        try {
            conn = HttpConnection.get(url, "GET", headers, TIMEOUT_MS);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (attempt == 0 && callback.accepts(url)) {
                    conn.close();
                    conn = null;
                    run(serviceName, url, headers, requestTag, callback, attempt + 1);
                }
                return;
            }
            if (code < 200 || code >= 300) {
                callback.onError2(serviceName + " [" + requestTag + "] failed: HTTP " + code);
                return;
            }
            InputStream in = conn.getInputStream();
            String parsed = callback.parseResponse(in);
            callback.onResult(new BaseHttpResult(serviceName, parsed != null ? parsed : readAll(in)));
        } catch (IOException e) {
            if (attempt == 0 && callback.isRetryable()) {
                CommonUtils2.logWarning("RequestSender: " + serviceName + " retry after " + e);
                run(serviceName, url, headers, requestTag, callback, attempt + 1);
            } else {
                callback.onError2(serviceName + " [" + requestTag + "] failed: " + e.getMessage());
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ignore) {
                    // the response is already handled
                }
            }
        }
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
