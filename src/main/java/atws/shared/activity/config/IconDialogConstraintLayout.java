/*
 * Constraint layout whose android.R.id.icon child, once inflated, opens the subclass's dialog id
 * on the current activity; subclasses supply only that id.
 */
package atws.shared.activity.config;

import app.nav.ActivityDialogs;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class IconDialogConstraintLayout extends ConstraintLayout {

    public IconDialogConstraintLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public abstract int getDialogId();

    /**
     * Looks up the activity at click time and does nothing when no activity is current.
     */
    public final void onIconClick(View v) {
        final Activity currentActivity = ActivityDialogs.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.showDialog(getDialogId());
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        final ImageView icon = findViewById(android.R.id.icon);

        // A layout without the icon child gets no listener.
        if (icon == null)
            return;

        // A zero dialog id leaves the icon without a click listener.
        if (getDialogId() != 0) {
            icon.setOnClickListener(this::onIconClick);
        }
    }
}
