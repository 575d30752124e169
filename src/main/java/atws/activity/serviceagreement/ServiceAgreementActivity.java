/*
 * Hosts a single ServiceAgreementFragment full-screen, with split layout turned off and a
 * back-style header. The intent extras become the fragment's arguments, and tapping the navigation
 * icon runs the normal back handling, so the screen closes the same way a back press would.
 */
package atws.activity.serviceagreement;

import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;

public final class ServiceAgreementActivity extends FragmentHostActivity {

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public void setNavDrawable(@Nullable TwsToolbar.NavDefaultDrawable navDrawable) {
        super.setNavDrawable(navDrawable);
    }

    @Override
    public ServiceAgreementFragment createMainFragment() {
        ServiceAgreementFragment fragment = new ServiceAgreementFragment();
        // The launching intent's extras are passed on unchanged, so whatever the caller put in the
        // intent reaches the fragment.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public @LayoutRes int getHeaderLayoutRes() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onNavMenuClick(View v) {
        super.onBackPressed();
    }

    @Override
    public String getSubscriptionName() {
        return "ServiceAgreementActivity";
    }
}
