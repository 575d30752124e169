package app.fix;

import java.util.Iterator;
import java.util.List;

/**
 * Reads the fields of a message body one by one, in wire order.
 */
public class LineReader {

    public final Iterator<LineEntry> lines;

    public LineReader(String body) {
        List<LineEntry> entries = new Message2(body).getMessages();
        this.lines = entries.iterator();
    }

    public boolean hasNext() {
        return lines.hasNext();
    }

    public LineEntry next() {
        return lines.next();
    }
}
