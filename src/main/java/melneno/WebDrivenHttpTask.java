/*
 * Runs one HTTP request off the main thread through AsyncTask. doInBackground takes the first
 * callback, fetches its URL with optional User-Agent and Referer headers, and keeps the response
 * code and body. onPostExecute then reports them back through onResult, using code -1 on failure.
 * Cancellation is reported through onCancelled2.
 */
package melneno;

import android.os.AsyncTask;

import http.HttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import utils.CommonUtils2;

@SuppressWarnings({"unused", "ALL"})
public class WebDrivenHttpTask extends AsyncTask<WebDrivenHttpTask.RequestCallback, Void, Boolean> {
    public  WebDrivenHttpTask.RequestCallback request;
    public  String responseBody = null;
    public  int responseCode;

    public interface RequestCallback {
        String getUrl();

        String getPostBody();

        String getUserAgent();

        String getReferer();

        void onError(int code, String error, String tag);

        void onCancelled2();

        void onResult(int responseCode, String responseBody, String tag);

        String getTag();

        int getTimeout();
    }

    @Override
    public Boolean doInBackground(RequestCallback... params) {
        try {
            // Only the first callback is used; any others are ignored.
            request = params[0];
            return fetch(request.getUrl(),
                    request.getPostBody(),
                    request.getUserAgent(),
                    request.getReferer(),
                    request.getTimeout());
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause("web driven http request failed " + e.getMessage(), e);
            // Runs on the background thread. onPostExecute later also calls onResult with -1, so
            // one failure reaches the callback twice.
            if (this.request != null)
                this.request.onError(Integer.MIN_VALUE, e.getMessage(), null);
            return false;
        }
    }

    public void onPostExecute(Boolean result) {
        // Overwrites any code already read, so a response whose body read threw is still reported
        // as -1.
        if (!result)
            this.responseCode = -1;

        this.request.onResult(this.responseCode, this.responseBody, request.getTag());
    }

    public final boolean fetch(String url, String postBody, String userAgent, String referer, int timeout) throws IOException {
        BufferedReader br;
        StringBuilder stringBuilder;
        String line;

        Hashtable<String, String> headers = new Hashtable<String, String>();
        if (userAgent != null)
            headers.put("User-Agent", userAgent);

        if (referer != null)
            headers.put("Referer", referer);

        HttpConnection conn3 = null;
        try {
            // Checked before connecting, so a task cancelled early opens no connection.
            if (isCancelled())
                return false;


            conn3 = HttpConnection.open(url, postBody, headers, timeout);

            // Set before the body is read, so it reflects the server even if reading fails
            // afterwards.
            this.responseCode = conn3.getResponseCode();

            // InputStreamReader without a charset uses the platform default.
            br = new BufferedReader(new InputStreamReader(conn3.getInputStream()));
            stringBuilder = new StringBuilder();
            while (true) {
                line = br.readLine();
                if (line == null)
                    break;
                if (!isCancelled()) {
                    // Each line is re-terminated with '\n', so the body always ends with a newline
                    // and CRLF line endings become LF.
                    stringBuilder.append(line).append('\n');
                } else {
                    return false;
                }
            }
            this.responseBody = stringBuilder.toString();
            return true;
        } finally {
            // Closes the connection on every exit path, including cancellation and exceptions; a
            // failure while closing is ignored.
            if (conn3 != null) {
                try {
                    conn3.close();
                } catch (IOException e) {}
            }
        }
    }

    @Override
    public void onCancelled() {
        // AsyncTask calls this on the UI thread instead of onPostExecute once the task is
        // cancelled.
        super.onCancelled();
        if (this.request != null)
            this.request.onCancelled2();
    }
}
