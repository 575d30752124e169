package atws.shared.ui.list;

import java.util.List;

/**
 * An item of an expandable list: the items shown below it when it is expanded.
 */
public interface ListItem {

    /**
     * The child items, null or empty when there are none.
     */
    List getChildren();

    int getChildCount();
}
