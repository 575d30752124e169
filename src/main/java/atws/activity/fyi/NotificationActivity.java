/*
 * Notification screen whose main fragment is a NotificationFragment given the launching intent's
 * extras as arguments, so options passed in the intent reach it.
 */
package atws.activity.fyi;

import android.view.View;

import atws.app.R;

import app.fyi.FyiNotificationActivity;

public final class NotificationActivity extends FyiNotificationActivity {

    @Override
    public NotificationFragment createMainFragment() {
        NotificationFragment fragment = new NotificationFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_fyi;
    }

    @Override
    public void onNavMenuClick(View view) {
        // The navigation menu button acts as back here.
        onBackPressed();
    }

    @Override
    public void onRefreshRequested() {
        super.onRefreshRequested();
        // After the base refresh, the main fragment's tabs are refreshed too; with no main
        // fragment nothing more happens.
        refreshFyiFragment();
    }

    private final void refreshFyiFragment() {
        NotificationFragment fyiFragment = (NotificationFragment) getMainFragment();
        if (fyiFragment != null) {
            fyiFragment.refreshTabs();
        }
    }

    @Override
    public String getSubscriptionName() {
        return "NotificationActivity";
    }
}
