/*
 * Parses raw STOMP-style frame text into an action line, a header map and a body. The constructor
 * takes the first line as the action, then parseHeaders reads name:value lines up to a blank line,
 * and the body runs to the first NUL character. Any missing part raises ParseException.
 */
package app.stomp;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class StompMessage {
    /**
     * Put overwrites, so a repeated header name keeps its last value.
     */
    public final Map headers = new HashMap();
    public final String action;
    public final String body;
    public final String raw;
    public StompMessage(String raw) throws ParseException {
        final int from = raw.indexOf('\n');
        if(from == -1) throw new ParseException("no action", 0);
        this.action = raw.substring(0,from);
        final int body = this.parseHeaders(raw, from);
        // The body begins after the blank line's newline and ends at the first NUL character.
        final int to = raw.indexOf(0, body+1);
        if(to == -1) throw new ParseException("no \\0", body+1);
        this.body = raw.substring(body+1, to);
        this.raw = raw;
    }

    public String getAction() {
        return action;
    }

    public String getBody() {
        return body;
    }

    public String getHeader(String name) {
        return (String) this.headers.get(name);
    }

    public String getRaw() {
        return raw;
    }

    public final int parseHeaders(String raw, int from) throws ParseException {
        while ( true ) {
            // Pre-incrementing skips the newline at from, so each header starts just after the
            // previous line break.
            final int to = raw.indexOf('\n', ++from);
            if (to == -1) {
                throw new ParseException("no header", from);
            } else {
                final String header = raw.substring(from, to);
                // For "SEND\nk:v\n\nhi\0" the blank line's newline sits at index 9, which is
                // returned, so the body is "hi".
                if(header.isEmpty()) {
                    return to;
                }
                // The split is at the first colon, so values may contain colons and keep any
                // leading spaces.
                final int sep = header.indexOf(':');
                if ( sep == -1 ) {
                    throw new ParseException("no separator in header: "+header, from);
                } else {
                    final String name = header.substring(0, sep);
                    final String value = header.substring(sep+1);
                    this.headers.put(name, value);
                    from = to;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "StompMessage[action="+action+"]#"+System.identityHashCode(this);
    }
}
