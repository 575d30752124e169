/*
 * Settings row whose info icon, once inflated, opens activity dialog 220 through the
 * IconDialogRelativeLayout base.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

public class AllowScreenshotSettingRelativeLayout extends IconDialogRelativeLayout {

    public AllowScreenshotSettingRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public int getDialogId() {
        return 220;
    }
}
