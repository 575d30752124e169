package http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An HTTP(S) request of the app's REST clients: opened with the method, headers and timeout; the
 * body (if any) is written to getOutputStream before the response is read. Redirects are not
 * followed (the callers do it themselves).
 */
public class HttpConnection implements Closeable {

    public final HttpURLConnection connection;

    public HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public static HttpConnection get(String url, String method, Map headers, int timeoutMs) throws IOException {
        return create(url, "GET", headers, timeoutMs, false);
    }

    /** A request with a body; the method is the given one (POST, PUT, DELETE...), POST when null. */
    public static HttpConnection post(String url, String method, Map headers, int timeoutMs) throws IOException {
        return create(url, method != null ? method.toUpperCase() : "POST", headers, timeoutMs, true);
    }

    /** A POST of the body when it is not null, else a GET; the body is sent at once. */
    public static HttpConnection open(String url, String postBody, Map headers, int timeoutMs) throws IOException {
        if (postBody == null) {
            return get(url, "GET", headers, timeoutMs);
        }
        HttpConnection c = post(url, "POST", headers, timeoutMs);
        try (OutputStream out = c.getOutputStream()) {
            out.write(postBody.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            c.close();
            throw e;
        }
        return c;
    }

    public static HttpConnection create(String url, String method, Map headers, int timeoutMs, boolean output) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        if (timeoutMs > 0) {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
        }
        if (headers != null) {
            for (Object o : headers.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (e.getKey() != null && e.getValue() != null) {
                    c.setRequestProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        }
        c.setDoOutput(output);
        return new HttpConnection(c);
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    @Override
    public void close() throws IOException {
        connection.disconnect();
    }

    @Override
    public String toString() {
        return "HttpConnection[" + connection.getRequestMethod() + " " + connection.getURL() + "]";
    }
}
