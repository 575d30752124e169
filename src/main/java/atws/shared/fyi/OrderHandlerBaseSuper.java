package atws.shared.fyi;

/**
 * The size of an icon view's icon, in pixels, and whether the view is drawn by a layout editor
 * (where the app's resources are not set up).
 */
public class OrderHandlerBaseSuper {

    public final int size;
    public boolean inEditMode;

    public OrderHandlerBaseSuper(int size) {
        this.size = size;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }
}
