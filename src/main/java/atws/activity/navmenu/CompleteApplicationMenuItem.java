/*
 * Leaf nav menu item whose type is fixed to COMPLETE_APPLICATION; getChildren builds a new empty
 * list on every call, matching the zero child count.
 */
package atws.activity.navmenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu item of type COMPLETE_APPLICATION without any children.
 */
public final class CompleteApplicationMenuItem implements NavMenuItem {
    public final Type type = Type.COMPLETE_APPLICATION;

    @Override
    public List getChildren() {
        return new ArrayList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Type getType() {
        return type;
    }
}
