/*
 * A first-in, first-out queue of PromptRequest objects held in a Vector and reached through a
 * lazily created shared instance. peek reads the head without removing it.
 */
package app.impact.icons;

import app.contracts.PromptRequest;

import java.util.Vector;

public class RequestQueue {
    public static RequestQueue instance;
    public Vector items = new Vector();
    public static RequestQueue getInstance() {
        if (instance == null)
            instance = new RequestQueue();
        return instance;
    }
    public void enqueue(PromptRequest request) {
        items.addElement(request);
    }
    public PromptRequest peek() {
            return items.isEmpty() ? null : (PromptRequest) items.elementAt(0);
    }
    /**
     * Drops the head if there is one and returns whether items remain, so it returns false on an
     * empty queue.
     */
    public boolean dequeue() {
    	if (!items.isEmpty()) {
    		items.removeElementAt(0);
    	}
    	return !items.isEmpty();
    }
}
