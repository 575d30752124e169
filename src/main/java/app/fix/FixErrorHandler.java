/*
 * Holds one process-wide error listener in a static field. notifyError does nothing when no
 * listener is set. Otherwise it calls onError on a newly started thread, so the reporting caller
 * does not wait for the listener.
 */
package app.fix;

public abstract class FixErrorHandler {
    public static ErrorListener handler;

    public static ErrorListener getHandler() {
        return handler;
    }

    public static void notifyError() {
        if (handler != null) {
            Thread t = new Thread("FixErrorHandler.notify") {
                @Override
                public void run() {
                    getHandler().onError();
                }
            };
            t.start();
        }
    }

    public static void setHandler(ErrorListener aHandler) {
        handler = aHandler;
    }

    public interface ErrorListener {
        void onError();
    }
}
