/*
 * Relative layout that, after inflation, makes its info_icon child visible with the info image and
 * lets a click open the subclass's dialog id on whichever activity is current then.
 */
package atws.shared.activity.config;

import app.nav.ActivityDialogs;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class IconDialogRelativeLayout extends RelativeLayout {

    public IconDialogRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public abstract int getDialogId();

    public final void onIconClick(View v) {
        // Resolved at click time rather than at inflation; a null activity skips the dialog.
        final Activity currentActivity = ActivityDialogs.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.showDialog(getDialogId());
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        final ImageView iconView = findViewById(ViewIds.info_icon);

        if (iconView == null) {
            return;
        }

        // The icon is shown even when no click listener will be attached.
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(ResourceIds.ic_info);

        // A zero id, as SSLLayoutItemRelativeLayout returns, keeps the icon visible but not
        // clickable.
        if (getDialogId() != 0) {
            iconView.setOnClickListener(this::onIconClick);
        }
    }
}
