/*
 * Settings row whose info icon, once inflated, opens activity dialog 132 through the
 * IconDialogRelativeLayout base class.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

public class AutoReconnectLayoutItemRelativeLayout extends IconDialogRelativeLayout {

    public AutoReconnectLayoutItemRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public int getDialogId() {
        return 132;
    }
}
