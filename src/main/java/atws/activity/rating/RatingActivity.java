/*
 * Hosts RatingFragment under a back-arrow header, and the toolbar's navigation view behaves like
 * the back button.
 */
package atws.activity.rating;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;

public class RatingActivity extends FragmentHostActivity {

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // The base content is created first so that the toolbar exists before its navigation view
        // gets a listener.
        super.onCreateContent(savedInstanceState);

        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_default_back;
    }

    @Override
    public BaseFragmentHost createMainFragment() {
        return new RatingFragment();
    }

    @Override
    public String getSubscriptionName() {
        return "RatingActivity";
    }
}
