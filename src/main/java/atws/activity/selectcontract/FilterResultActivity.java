/*
 * Hosts the filter result screen as a full-screen activity. Split layout is turned off, the header
 * uses a title layout with a back button, and the main fragment is a FilterResultFragment. Once
 * the base content is created, the toolbar's navigation view is wired to the back action.
 */
package atws.activity.selectcontract;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;

public class FilterResultActivity extends FragmentHostActivity {
    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterResultActivity.this.onBackPressed();
            }
        };
        // Tapping the toolbar's navigation icon does the same as the system back key.
        getToolbar().getNavigationView().setOnClickListener(listener);
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofeedback_back;
    }

    @Override
    public String loggerName() {
        return "FilterResultActivity";
    }

    @Override
    public BaseFragmentHost createMainFragment() {
        return new FilterResultFragment();
    }
}
