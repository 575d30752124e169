/*
 * A Hashtable paired with a Vector of keys kept in order of first insertion. elements() enumerates
 * those keys, not the values, in that order. put adds a key to the order only when it is new, so
 * overwriting a value keeps the key's original position.
 */
package utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedMap {

    public final Vector order = new Vector();
    public final Hashtable map = new Hashtable();

    public OrderedMap() {
    }

    public Object get(Object key) {
        return this.map.get(key);
    }

    public synchronized Enumeration elements() {
        return this.order.elements();
    }

    public synchronized Object put(Object key, Object val) {
        if (this.order.indexOf(key) == -1)
            this.order.addElement(key);
        return this.map.put(key, val);
    }
}
