/*
 * Order header panel that adds no behaviour of its own; the constructor and setReadOnly both just
 * pass through to BaseOrderHeader.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public class BasicOrderPanel extends BaseOrderHeader {

    public BasicOrderPanel( View anchor, Activity activity, OrderParamItem.OrderParamListener listener) {
        super(anchor, activity, listener);
    }

    @Override
    public void setReadOnly(boolean ro) {
        super.setReadOnly(ro);
    }
}
