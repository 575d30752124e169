/*
 * Builds and reads STOMP-style text frames made of a command line, "key:value" header lines, a
 * blank line, a body and a closing NUL character. Subclasses supply the command through getType,
 * and serialize writes that command's name, every entry of the shared headers map, then getBody.
 * SendRequest.parse goes the other way for incoming text: it takes out the id, x-target and
 * destination headers, then passes the remaining headers and the body back through the
 * constructor. Header order in the output follows HashMap iteration, so it is not fixed.
 */
package ws;

import app.logging.Logger;
import app.logging.StringUtils;

import control.Control;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import utils.AppFacade;
import utils.PrefixedLogger;

public abstract class StompRequest {

    /**
     * Holds every header of the frame, and putHeader overwrites duplicates, so the last value
     * written for a key wins.
     */
    public final Map<String, String> headers = new HashMap<>();

    /**
     * The x-build header is added only when AppFacade reports that it is initialized.
     */
    public StompRequest(String target) {
        putHeader("x-target", target);
        if (AppFacade.isInitialized())
            putHeader("x-build", "nightly");
    }

    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    public String getBody() {
        return "";
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    /**
     * For example, a ConnectRequest for target "a" without x-build gives
     * "CONNECT\nx-target:a\n\n\0": the command, one line per header, a blank line from the extra
     * newline, the empty base body, and then NUL.
     */
    public String serialize() {
        StringBuilder message = new StringBuilder();
        message.append(getType().getName()).append('\n');
        appendHeaders(message, headers);
        message.append('\n').append(getBody());

        return message.append('\0').toString();
    }

    public abstract RequestType getType();

    public abstract static class SendRequest extends StompRequest {

        public final String body;

        /**
         * The additional headers are applied after id and destination, so an "id" or "destination"
         * key in that map replaces those values.
         */
        public SendRequest(String id, String target, String destination, Map<String, String> additionalHeaders, String body) {
            super(target);
            putHeader("id", id);
            putHeader("destination", destination);
            if (additionalHeaders != null) {
                additionalHeaders.forEach(this::putHeader);
            }
            this.body = body;
        }

        /** The id header of the request, which the replies carry back. */
        public String getId() {
            return getHeader("id");
        }

        public String getRequestId() {
            return getId();
        }

        public static SendRequest parse(String rawData, Logger logger) {
            final PrefixedLogger log = new PrefixedLogger(logger, "MessageRequest.StompRequest");
            // Null or empty input is logged and gives null, as every rejected input does.
            if (!StringUtils.isNotEmpty(rawData)) {
                log.error(".parseRawData: parseRawData is empty or null");
                return null;
            }

            if (!rawData.endsWith("\0")) {
                log.error(".parseRawData invalid format of message. Tail is wrong. Message: '" + rawData + "'");
                return null;
            }
            // rawData ends with 0x00 (the body may be multiline), so it is cut off to avoid a trailing '' item
            final String[] data = rawData.substring(0, rawData.length() - 1).split("\n", -1);
            // For example, "SEND\nid:1\n\nx\0" splits into "SEND", "id:1", "" and "x", which is
            // four items.
            if (data.length < 4) {
                log.error(".parseRawData invalid format of message. Message is too short. Message: '" + rawData + "'");
                return null;
            }
            // The first "\n\n" ends the header block, and the header text runs from just after the
            // command line up to that point.
            final int headersEnd = rawData.indexOf("\n\n");
            if (headersEnd < 0) {
                log.error(".parseRawData invalid format of message. Blank separator line is missing. Message: '" + rawData + "'");
                return null;
            }
            final String headersRawData = rawData.substring(rawData.indexOf("\n") + 1, headersEnd);
            final String[] rawHeaders = headersRawData.split("\n");
            final Map<String, String> headers = new HashMap<>();

            for (final String rawHeader : rawHeaders) {
                // Lines without a colon are skipped. The split limit of 2 keeps any later colons
                // in the value, so "destination:/a:b" gives the key "destination" and the value
                // "/a:b". Nothing is trimmed.
                if (StringUtils.isNotEmpty(rawHeader) && rawHeader.contains(":")) {
                    final String[] keyValue = rawHeader.split(":", 2);
                    headers.put(keyValue[0], keyValue[1]);
                }
            }

            // mandatory headers
            final String id = headers.remove("id");
            // These headers are removed so that the map handed to the constructor holds only the
            // extra headers, and the constructor puts these three back itself.
            final String target = headers.remove("x-target");
            final String destination = headers.remove("destination");
            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(target) || StringUtils.isEmpty(destination)) {
                log.error(String.format(".parseRawData mandatory header(s) missed. '%s' = '%s', '%s' = '%s', '%s' = '%s'",
                        "id", id,
                        "x-target", target,
                        "destination", destination
                ));
                return null;
            }

            // The body is everything after the blank separator line, up to but not including the
            // NUL, passed through StringUtils.normalize.
            final String body = StringUtils.normalize(rawData.substring(headersEnd + 2, rawData.length() - 1));
            return (StringUtils.isNotEmpty(id)
                    && StringUtils.isNotEmpty(target)
                    && StringUtils.isNotEmpty(destination))
                    ? new SendRequest(id, target, destination, headers, body) {
                // A parsed request's validity follows Control.isDebugEnabled, while a SendRequest
                // built any other way reports true from the base isValid.
                @Override
                public boolean isValid() {
                    return Control.isDebugEnabled();
                }

            }
                    : null;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public RequestType getType() {
            return RequestType.SEND;
        }

        public boolean isValid() {
            return true;
        }

        /**
         * This throws NullPointerException when there is no id value, and toString calls it.
         */
        public String getId6() {
            String id = getHeader("id");
            Objects.requireNonNull(id);
            return id;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName()
                    + "[requestId='"
                    + getId6() + "']"
                    + "@" + this.hashCode();
        }
    }

    public static class ConnectRequest extends StompRequest {
        public ConnectRequest(String target) {
            super(target);
        }

        @Override
        public RequestType getType() {
            return RequestType.CONNECT;
        }
    }

    /**
     * A null map adds nothing, and each entry is written as key, colon, value and newline, with no
     * escaping.
     */
    public final void appendHeaders(StringBuilder message, Map<String, String> headers) {
        if (headers == null) {
            return;
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            message.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
        }
    }

    /**
     * This throws NullPointerException when the request was built with a null target.
     */
    public String getTarget() {
        String target = getHeader("x-target");
        Objects.requireNonNull(target);
        return target;
    }

    /**
     * The name given here becomes the first line that serialize writes.
     */
    public enum RequestType {
        CONNECT("CONNECT"),
        SEND("SEND");

        private final String m_name;

        RequestType(final String name) {
            m_name = name;
        }

        public String getName() {
            return m_name;
        }
    }
}
