/*
 * Runs one HTTP request on an HttpRequester worker thread and reports the outcome to the callbacks
 * queued under this task's key. run calls prepare, appends query parameters to the url, opens a
 * GET or POST HttpConnection, writes the body and then branches on the status code: 200 bytes go
 * to notifySuccess, 301/302 follow Location, 408 retries, 401 goes through handleUnauthorized, and
 * any other code goes to notifyError. Redirects and retries call run again on the same thread, so
 * url, headers, queryParams, redirectCount and reconnectAttempts carry state from one attempt to
 * the next. Subclasses change readiness, headers, success codes and reauthorization by overriding
 * prepare, getDefaultHeaders, isSuccessCode and canReauthorize.
 */
package app.http3;

import android.net.Uri;

import app.logging.Logger;
import app.logging.StringUtils;
import http.HttpConnection;
import utils.AppFacade;
import utils.CommonUtils2;
import utils.SafeLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HttpRequestTask implements Runnable {
    /**
     * Receives the attempt counts, the result and the finished signal; the result goes to every
     * callback queued under key.
     */
    public final HttpRequester requester;
    public final Logger logger;
    // Equal requests share this key, so their callbacks are served by one execution.
    public final String key;
    /**
     * Stays as given at construction and feeds the key and the auth error message, while url
     * changes with query parameters and redirects.
     */
    public final String initialUrl;
    public final String method;
    public final String body;

    public final Map headers;
    public final Map queryParams;

    /**
     * run stops at once while this is false; the base prepare sets it immediately, but a subclass
     * may set it later.
     */
    public boolean ready;

    /**
     * Fifteen seconds expressed in milliseconds, handed to HttpConnection.get or post on every
     * attempt.
     */
    public int timeout = (int) TimeUnit.SECONDS.toMillis(15);
    public String charset = StandardCharsets.UTF_8.name();

    public String url;
    /**
     * Limits are read through the getters, so subclasses can override them; run compares
     * redirectCount and reconnectAttempts against them.
     */
    public int maxAuthAttempts = 3;
    public int maxRedirects = 5;
    public int maxReconnects = 2;

    /**
     * Both counters only ever increase in this class and keep their values across the recursive
     * reruns of run.
     */
    public int redirectCount = 0;
    public int reconnectAttempts = 0;

    /**
     * The url as it was right after query parameters were last appended; it stays null until the
     * first run.
     */
    private String preparedUrl;

    /**
     * A non-empty body gives POST, and a null or empty body gives GET.
     */
    public HttpRequestTask(HttpRequester requester, String url, String requestBody, Map headers, Map params) {
        this(requester, url, requestBody, StringUtils.isNotEmpty(requestBody) ? "POST" : "GET", headers, params);
    }

    public HttpRequestTask(HttpRequester requester, String initialUrl, String requestBody, String httpMethod, Map headers, Map params) {
        this.requester = requester;
        this.initialUrl = initialUrl;
        this.url = initialUrl;
        this.body = requestBody;
        this.method = httpMethod;

        // The caller's maps are copied, so defaults added here or a redirect clearing them leave
        // the caller's maps untouched; a null map gives an empty one.
        this.headers = new HashMap();
        if (headers != null) {
            this.headers.putAll(headers);
        }

        this.queryParams = new HashMap();
        if (params != null) {
            this.queryParams.putAll(params);
        }

        // Computed once from the copied maps, so headers added later by prepare or by a redirect
        // do not change the key; tasks with equal url, method, body, headers and params get the
        // same key.
        this.key = String.valueOf(Objects.hash(initialUrl, httpMethod, requestBody, this.headers, this.queryParams));

        String message = getTaskName() + "@" + hashCode() + " for initial URL: " + initialUrl;
        this.logger = new SafeLogger(message);
    }

    public String getCharset() {
        return this.charset;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public String getContentType() {
        return "application/json";
    }

    /**
     * Called at the start of every run, so the defaults are put again on each rerun and overwrite
     * any caller header with the same name.
     */
    public void prepare() {
        this.headers.putAll(getDefaultHeaders());
        this.ready = true;
    }

    /**
     * Only 200 counts as success in run; a 201 or 204 falls into the error branch and is reported
     * as a wrong response code.
     */
    public boolean isSuccessCode(int code) {
        return 200 == code;
    }

    public String getKey() {
        return this.key;
    }

    public String getTaskName() {
        return "BaseHTTPRequestTask";
    }

    public Map getDefaultHeaders() {
        Map headerMap = new HashMap();
        // With the defaults this gives "application/json;charset=UTF-8".
        headerMap.put("Content-Type", getContentType() + ";charset=" + getCharset());
        if (AppFacade.isSessionActive()) {
            headerMap.put("x-build", "nightly");
        }
        return headerMap;
    }

    public int getMaxAuthAttempts() {
        return this.maxAuthAttempts;
    }

    public int getMaxReconnects() {
        return this.maxReconnects;
    }

    public int getMaxRedirects() {
        return this.maxRedirects;
    }

    /**
     * Returning false makes handleUnauthorized only log while under the attempt limit; the SSO
     * subclass overrides this to request reauthorization.
     */
    public boolean canReauthorize() {
        return false;
    }

    /**
     * Copies the whole stream into memory in 8192-byte chunks. A null stream yields an empty
     * array, which run reports as no content. The buffer is closed on both paths, and a close
     * failure is added as suppressed to a read failure.
     */
    public final byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Throwable error = null;
        try {
            if (inputStream != null) {
                byte[] buffer = new byte[8192];
                while (true) {
                    int bytesRead = inputStream.read(buffer);
                    if (-1 != bytesRead) {
                        output.write(buffer, 0, bytesRead);
                    } else {
                        byte[] array = output.toByteArray();
                        return array;
                    }
                }
            }
            return output.toByteArray();
        } catch (Throwable temp) {
            error = temp;
            throw temp;
        } finally {
            if (output != null) {
                if (error != null) {
                    try {
                        output.close();
                    } catch (Throwable temp) {
                        error.addSuppressed(temp);
                    }
                } else {
                    output.close();
                }
            }
        }
    }

    /**
     * Decodes with getCharset and appends lines with their terminators dropped, so "a\nb" reads as
     * "ab". Closing the reader also closes the given stream.
     */
    public final String readString(InputStream is) throws IOException {
        StringBuilder input = new StringBuilder();
        BufferedReader fin = new BufferedReader(new InputStreamReader(is, getCharset()));
        Throwable error = null;
        try {
            while (true) {
                String line = fin.readLine();
                if (line != null) {
                    input.append(line);
                } else {
                    String str = input.toString();
                    return str;
                }
            }
        } catch (Throwable temp) {
            error = temp;
            throw temp;
        } finally {
            if (fin != null) {
                if (error != null) {
                    try {
                        fin.close();
                    } catch (Throwable temp) {
                        error.addSuppressed(temp);
                    }
                } else {
                    fin.close();
                }
            }
        }
    }

    /**
     * Grows linearly with reconnectAttempts, which run increments before asking: the first retry
     * waits 3000 ms and the second 6000 ms.
     */
    public long getReconnectDelay() {
        return TimeUnit.SECONDS.toMillis(this.reconnectAttempts * 3L);
    }

    private static boolean isSameOrigin(String from, String to) {
        // Null on either side counts as a different origin.
        if (from == null || to == null) {
            return false;
        }
        Uri source = Uri.parse(from);
        Uri target = Uri.parse(to);
        // A relative target stays on the source origin.
        if (target.isRelative()) {
            return true;
        }
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(source.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(source.getHost())
                && target.getPort() == source.getPort();
    }

    /**
     * Counts 401 responses per key in the requester. Up to getMaxAuthAttempts (3) it asks
     * canReauthorize and only logs when that returns false; the fourth 401 for a key reports an
     * error to its callbacks, and notifyError also resets the count to 0.
     */
    public final void handleUnauthorized(HttpConnection conn) {
        int attempts = this.requester.incrementAttempts(this);
        int maxAttempts = getMaxAuthAttempts();
        if (attempts <= maxAttempts) {
            if (!canReauthorize()) {
                logger.warn("tryToAuthorize. Response code is UNAUTHORIZED = 401" + "; Connection: " + conn + "; RequestBody=" + this.body);
            }
            return;
        }
        requester.notifyError(this, "Authentication failed for URL " + this.initialUrl + " failed");
        logger.warn("tryToAuthorize. HTTPRequestTask - response code is UNAUTHORIZED = 401 for " + attempts + " time -> fail" + "; Connection: " + conn + "; RequestBody=" + this.body + "; RedirectCount=" + this.redirectCount + "; RedirectCount=" + this.redirectCount);
    }

    @Override
    public void run() {
        // Runs on every attempt, including redirect and retry reruns.
        prepare();
        // A subclass that defers readiness ends the run here and starts the task again through the
        // requester once ready, as the SSO subclass does.
        if (!this.ready) {
            logger.debug(".run execution finished due task is not ready");
            return;
        }
        logger.debug(".run execution continues. Task is ready");

        // Parameters are appended to the current url and the result stored back, unless the url
        // already is the one they were appended to.
        if (!url.equals(preparedUrl)) {
            Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
            for (String key : (Set<String>) queryParams.keySet()) {
                urlBuilder.appendQueryParameter(key, (String) queryParams.get(key));
            }
            this.url = urlBuilder.build().toString();
            this.preparedUrl = this.url;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format(".run %s URL %s will be requested with\n Headers:\n", this.method, this.url));
            if (headers.size() > 0) {
                for (String key : (Set<String>) headers.keySet()) {
                    logger.debug(key + " -> " + ((String) headers.get(key)));
                }
            } else {
                logger.debug(".run No headers");
            }
            if (StringUtils.isNotEmpty(body)) {
                logger.debug(".run Body:\n" + this.body);
            }
        }
        HttpConnection connection;
        InputStream in = null;
        DataOutputStream out = null;
        // Set for redirects and timeouts; the request is then repeated after cleanup.
        boolean needsReconnect = false;
        boolean redirected = false;

        try {
            try {
                // GET is chosen only when the method equals "GET" ignoring case; every other
                // method goes through HttpConnection.post with the method passed on.
                if ("GET".equalsIgnoreCase(this.method)) {
                    connection = HttpConnection.get(url, method, headers, getTimeout());
                } else {
                    connection = HttpConnection.post(url, method, headers, getTimeout());
                }
                HttpConnection conn = connection;
                Throwable localException = null;
                try {
                    // The body is encoded with getCharset and fully written before the response
                    // code is read.
                    if (StringUtils.isNotEmpty(body)) {
                        out = new DataOutputStream(conn.getOutputStream());
                        out.write(body.getBytes(getCharset()));
                        out.flush();
                        out.close();
                    }

                    int responseCode = conn.getResponseCode();
                    if (!isSuccessCode(responseCode)) {
                        if (302 == responseCode || 301 == responseCode) {
                            needsReconnect = true;
                            redirected = true;
                            // Incremented on every 301 or 302, before the Location check, and
                            // compared with getMaxRedirects only after cleanup.
                            redirectCount++;
                            String location = conn.getHeaderField("Location");
                            if (location == null) {
                                requester.notifyError(this, "Redirect without Location header for URL " + url);
                                return;
                            }
                            location = new URL(new URL(url), location).toString();
                            if (!isSameOrigin(url, location)) {
                                // Headers and query parameters given for the original origin are not carried to another one.
                                headers.clear();
                                headers.putAll(getDefaultHeaders());
                                queryParams.clear();
                            }
                            url = location;
                            if (CommonUtils2.isLogEnabled()) {
                                logger.debug("run. Redirect required. New URL: " + url + " Redirect count: " + redirectCount);
                            }
                        } else if (408 == responseCode) {
                            // redirected stays false, so the rerun goes through the delayed and
                            // counted retry path.
                            needsReconnect = true;
                        } else if (401 == responseCode) {
                            // No reconnect is flagged, so run ends after cleanup; a new attempt
                            // can only come from what canReauthorize started.
                            handleUnauthorized(conn);
                            return;
                        } else {
                            // Reading the error body is best effort: a failure leaves it empty and
                            // the error is still reported.
                            String responseBody = "";
                            try {
                                in = conn.getErrorStream();
                                responseBody = readString(in);
                            } catch (Exception e) {
                            }
                            String message = "Wrong HTTP response code: " + responseCode + (StringUtils.isNotEmpty(responseBody) ? " and body " + responseBody : "");
                            requester.notifyError(this, message);
                            logger.warn(".run - wrong response code : " + responseCode + "; Connection: " + conn + "; RequestBody=" + this.body);
                            return;
                        }
                    } else {
                        in = conn.getInputStream();
                        // An empty body is treated as an error instead of as success.
                        byte[] bytes = readBytes(in);
                        if (bytes.length > 0) {
                            if (CommonUtils2.isLogEnabled()) {
                                logger.debug("run. Got HTTP response for URL = " + url + " with size " + bytes.length);
                            }
                            requester.notifySuccess(this, bytes);
                            return;
                        } else {
                            requester.notifyError(this, "No content in HTTP response");
                            return;
                        }
                    }
                } catch (Throwable th) {
                    localException = th;
                    throw th;
                } finally {
                    // The connection is closed on every exit path, and a close failure is attached
                    // as suppressed to an earlier failure.
                    if (conn != null) {
                        if (localException != null) {
                            try {
                                conn.close();
                            } catch (Throwable th) {
                                localException.addSuppressed(th);
                            }
                        } else {
                            conn.close();
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // Malformed URLs and I/O failures from connecting, writing or reading end the
                // attempt with an error and no retry, while the outer finally still closes the
                // streams.
                requester.notifyError(this, e.getMessage());
                logger.warn(".run URL error: " + e.getMessage());
            } catch (IOException e2) {
                requester.notifyError(this, e2.getMessage());
                logger.warn(".run I/O error: " + e2.getMessage());
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e3) {
                    CommonUtils2.logError("HTTPRequester.DownloadTask.run can't close output stream: " + e3.getMessage());
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e4) {
                    CommonUtils2.logError("HTTPRequester.DownloadTask.run can't close input stream: " + e4.getMessage());
                }
            }
            // Runs before any rerun below, so the task leaves activeTasks even while a redirect or
            // retry continues on this thread; the rerun calls run directly and does not add it
            // back.
            requester.onTaskFinished(this);
        }
        // Reruns recurse on the same worker thread, which stays occupied for the whole retry
        // sleep.
        if (needsReconnect) {
            // A redirect reruns at once, without delay or reconnect counting. After the redirect
            // limit is reached, the remaining reconnect attempts are still used before the
            // redirect error is reported.
            if (redirected && redirectCount < getMaxRedirects()) {
                run();
            } else if (reconnectAttempts < getMaxReconnects()) {
                reconnectAttempts++;
                long timeout = getReconnectDelay();
                try {
                    Thread.sleep(timeout);
                    run();
                } catch (InterruptedException ex) {
                    // An interrupt during the delay ends the retries and reports an error to the
                    // callbacks.
                    requester.notifyError(this, "Thread interrupted while sleeping. Request attempt: " + reconnectAttempts + " Last timeout: " + timeout);
                }
            } else if (redirectCount >= getMaxRedirects()) {
                requester.notifyError(this, "Maximum " + getMaxRedirects() + " redirects reached");
            } else if (reconnectAttempts >= getMaxReconnects()) {
                requester.notifyError(this, "Maximum " + getMaxReconnects() + " reconnect attempts reached");
            }
        }
    }
}
