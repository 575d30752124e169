/*
 * Hosts a ServiceAgreementWarningFragment on its own, without split layout, under a header with a
 * close control. Intent extras pass straight to the fragment as arguments, and the navigation icon
 * triggers back handling, so closing the screen is the same as pressing back.
 */
package atws.activity.serviceagreement;

import android.view.View;

import androidx.annotation.LayoutRes;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;

public final class ServiceAgreementWarningActivity extends FragmentHostActivity {
    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public ServiceAgreementWarningFragment createMainFragment() {
        ServiceAgreementWarningFragment f = new ServiceAgreementWarningFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public @LayoutRes int getHeaderLayoutRes() {
        return R.layout.window_title_default_close;
    }

    @Override
    public void onNavMenuClick(View v) {
        super.onBackPressed();
    }

    @Override
    public String getSubscriptionName() {
        return "ServiceAgreementWarningActivity";
    }
}
