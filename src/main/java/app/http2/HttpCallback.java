/*
 * Extends StringCallback with an input filter, plus default response parsing and retry behavior
 * that implementers may override.
 */
package app.http2;

import java.io.IOException;
import java.io.InputStream;

import utils.StringCallback;

public interface HttpCallback extends StringCallback {

    boolean accepts(String input);

    /**
     * By default the stream is not read and null is returned.
     */
    default String parseResponse(InputStream stream) throws IOException {
        return null;
    }

    default boolean isRetryable() {
        return false;
    }
}
