/*
 * Sorts a List in place by wrapping an ObjectComparator as a java.util.Comparator. Any other
 * object passed to handle is left untouched.
 */
package atws.shared.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.ObjectComparator;
import utils.ValueHandler;

public class ListSorter implements ValueHandler {

    @Override
    public void handle(Object obj, final ObjectComparator c) {
        if (obj instanceof List) {
            Collections.sort((List) obj, createComparator(c));
        }
    }

    public Comparator createComparator(final ObjectComparator c) {
        return new Comparator(){
            @Override
            public int compare(Object o1, Object o2) {
                return c.compare(o1, o2);
            }
        };
    }
}
