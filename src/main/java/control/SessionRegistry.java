/*
 * A lazily created, process-wide registry that holds a plain list of entries.
 */
package control;

import java.util.ArrayList;
import java.util.List;

public class SessionRegistry {

    public static volatile SessionRegistry instance;
    public final static Object lock = new Object();

    public List entries = new ArrayList();

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the lock makes creation happen once.
     */
    public static SessionRegistry getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (lock) {
            if (instance == null) {
                instance = new SessionRegistry();
            }
        }

        return instance;
    }

    public void clearEntries() {
        entries.clear();
    }
}
