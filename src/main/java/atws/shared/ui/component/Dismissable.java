package atws.shared.ui.component;

/**
 * Represents an element that can be dismissed.
 */
public interface Dismissable {

    /**
     * Each implementation decides what dismissing it removes.
     */
    public void dismiss();
}
