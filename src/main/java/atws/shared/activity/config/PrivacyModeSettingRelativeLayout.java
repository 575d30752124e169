/*
 * Privacy mode settings row whose info icon opens activity dialog 150 through
 * IconDialogRelativeLayout.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

public class PrivacyModeSettingRelativeLayout extends IconDialogRelativeLayout {

    public PrivacyModeSettingRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public int getDialogId() {
        return 150;
    }
}
