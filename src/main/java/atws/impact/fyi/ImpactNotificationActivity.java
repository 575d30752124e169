/*
 * Notification activity that reuses the base notification screen but disables split layout,
 * supplies a back-style title layout and creates ImpactNotificationFragment from the intent
 * extras. After content is created, the navigation view of each toolbar is wired to act as back.
 */
package atws.impact.fyi;

import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.ui.TwsToolbar;

import app.fyi.FyiNotificationActivity;

import java.util.List;

public final class ImpactNotificationActivity extends FyiNotificationActivity {
    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        // Every toolbar gets the listener; a toolbar without a navigation view is skipped instead
        // of failing.
        for (TwsToolbar toolbar : getToolbars()) {
            View navView = toolbar.getNavigationView();
            if (navView != null) {
                navView.setOnClickListener(t -> onNavigationClick(ImpactNotificationActivity.this, t));
            }
        }
    }

    /**
     * Static so the lambda passes the activity explicitly; it only delegates to onBackPressed.
     */
    public static final void onNavigationClick(ImpactNotificationActivity activity, View v) {
        activity.onBackPressed();
    }

    @Override
    public ImpactNotificationFragment createMainFragment() {
        ImpactNotificationFragment f = new ImpactNotificationFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public int getWindowTitleLayout() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public String getLogTag() {
        return "ImpactNotificationActivity";
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }
}
