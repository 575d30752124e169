package app.dialog3;

/**
 * When isReady is true, the dialog is not shown and getAction runs instead, if not null.
 */
public interface ActionHandler {

  Runnable getAction();

  boolean isReady();
}
