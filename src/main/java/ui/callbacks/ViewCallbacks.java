/*
 * View contract: it takes an ActionHandler, shows text messages and follows start and stop.
 */
package ui.callbacks;

public interface ViewCallbacks {

    void setHandler(ActionHandler handler);

    void showMessage(String msg);

    void onStart();
    void onStop();
}
