package app.fix;

import java.util.List;

/**
 * A reply as the alert handlers read it: its fields in wire order.
 */
public interface FixResponse {

    List<LineEntry> getRecords();
}
