/*
 * Abstract ItemViewHolder base that passes null for both super constructor arguments.
 */
package atws.shared.ui;

import atws.shared.ui.ItemViewHolder;

abstract public class BaseContentHolder extends ItemViewHolder {
    protected BaseContentHolder() {
        super(null, null);
    }
}
