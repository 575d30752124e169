package atws.shared.ui.component;

/**
 * Implemented by views that can show or hide part of their content.
 */
public interface VisibilityToggle {
    /**
     * true shows the implementation's toggled content and false hides it.
     */
    void setVisible(boolean visible);
}
