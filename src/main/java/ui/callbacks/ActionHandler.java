/*
 * A clickable, dismissible action that supplies its own label text.
 */
package ui.callbacks;

public interface ActionHandler {
    String getLabel();
    void onClick();
    void onDismiss();
}
