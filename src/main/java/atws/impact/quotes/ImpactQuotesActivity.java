/*
 * Hosts ImpactQuotesFragment full-width, themeable and transparent, without split layout, and
 * hands it the intent extras. On each resume the title is copied from the fragment and the search
 * is reset. The navigation button opens the nav menu only when the activity was opened in root;
 * otherwise it acts as back.
 */
package atws.impact.quotes;

import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;

public class ImpactQuotesActivity extends FragmentHostActivity {
    @Override
    public String getSubscriptionName() {
        return "ImpactQuotesActivity";
    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public ImpactQuotesFragment createMainFragment() {
        ImpactQuotesFragment fragment = new ImpactQuotesFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean isMaxWidthDisabled() {
        return true;
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        // The cast relies on createMainFragment producing an ImpactQuotesFragment.
        setTitle(((ImpactQuotesFragment) getMainFragment()).getTitle());
        onSearchReset();
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_notitle_priv_back;
    }

    public boolean shouldUseNavMenu() {
        return isOpenInRoot();
    }

    @Override
    public void onNavMenuClick(View view) {
        if (shouldUseNavMenu()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }
}
