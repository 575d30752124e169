package app.dialog3;

/**
 * Pairs a dialog's action with a check of whether it can run.
 */
public interface ActionHandler {

  /**
   * Gets the Runnable for the dialog.
   */
  Runnable getAction();

  /** @return Returns true if the action can be executed. */
  boolean isReady();
}
