package app.dialog3;

/**
 * Pairs a dialog's action with a check of whether it can run.
 * When isReady is true, the dialog is not shown and getAction runs instead, if not null.
 */
public interface ActionHandler {

  /**
   * Gets the Runnable for the dialog.
   */
  Runnable getAction();

  /** @return Returns true if the action can be executed. */
  boolean isReady();
}
