package utils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A listener list that can change while it is being notified: each notification walks the list
 * as it was when it began. A listener that throws is logged and the others are still told.
 */
public class ListenerList extends CopyOnWriteArrayList<Object> {

    /**
     * What to do with each listener.
     */
    public interface Dispatcher {
        void handle(Object listener);
    }

    public void dispatch(Dispatcher dispatcher) {
        notifyListeners(dispatcher::handle);
    }

    public void notifyListeners(Consumer<Object> action) {
        for (Object listener : this) {
            try {
                action.accept(listener);
            } catch (RuntimeException e) {
                CommonUtils2.logErrorWithCause("ListenerList: listener " + listener + " failed", e);
            }
        }
    }

    public void forEachListener(Consumer<Object> action) {
        notifyListeners(action);
    }
}
