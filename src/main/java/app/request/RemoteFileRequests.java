package app.request;

import app.callback.CallbackHolder;
import app.http2.RequestSender;

import http.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain GET requests for remote files, run on the calling thread: the body goes to the callback
 * with its content type and the server's etag; a failure goes to onMessage, ending with the HTTP
 * code.
 */
public class RemoteFileRequests {

    /**
     * Asks whether the file changed since the given etag: an unchanged file (304) reports that etag
     * back without data, a changed one comes with its data and new etag.
     */
    public static void sendEtagRequest(String url, String etag, CallbackHolder.Callback callback) {
        Map headers = new HashMap();
        headers.put("If-None-Match", etag);
        requestFile(headers, url, callback, etag);
    }

    public static void requestFile(Map headers, String url, CallbackHolder.Callback callback) {
        requestFile(headers, url, callback, null);
    }

    private static void requestFile(Map headers, String url, CallbackHolder.Callback callback, String knownEtag) {
        HttpConnection conn = null;
        try {
            conn = HttpConnection.get(url, "GET", headers, RequestSender.TIMEOUT_MS);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                callback.onData(null, null, knownEtag);
            } else if (code >= 200 && code < 300) {
                callback.onData(readBytes(conn.getInputStream()), conn.getHeaderField("Content-Type"), conn.getHeaderField("ETag"));
            } else {
                callback.onMessage(url + " failed: HTTP " + code);
            }
        } catch (IOException e) {
            callback.onMessage(url + " failed: " + e.getMessage());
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

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
