/*
 * Settings row using the base info icon; returning zero leaves the icon shown with no click
 * listener.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

public class SSLLayoutItemRelativeLayout extends IconDialogRelativeLayout {

    public SSLLayoutItemRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public int getDialogId() {
        return 0;
    }
}
