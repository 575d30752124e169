/*
 * Hosts the portfolio web app fragment in a toolbar activity with its own title layout and a
 * forced dark override. After the base content is created, the toolbar's close button is wired to
 * finish the activity, and the fragment receives the intent extras as its arguments.
 */
package atws.impact.explore.iaportfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.app.R;

public final class IAPortfolioActivity extends RestWebAppToolbarActivity {
    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        View toolbar = getToolbar();
        // findViewById returns null when the id is not in the toolbar's view tree, and the toolbar
        // itself may be null, so both are checked before a listener is attached.
        ImageView button = toolbar != null ? toolbar.findViewById(R.id.ia_close_button) : null;
        if (button != null) {
            button.setOnClickListener(v -> onCloseClick(IAPortfolioActivity.this, v));
        }
    }

    /**
     * Static so the lambda passes the activity explicitly; closing simply finishes the activity,
     * returning to whatever started it.
     */
    public static final void onCloseClick(IAPortfolioActivity activity, View v) {
        activity.finish();
    }

    @Override
    public IAPortfolioFragment createMainFragment() {
        IAPortfolioFragment newFragment = new IAPortfolioFragment();
        newFragment.setArguments(getIntent().getExtras());
        return newFragment;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }


    @Override
    public String getLogTag() {
        return "IAPortfolioActivity";
    }

    @Override
    public boolean hasPendingWork() {
        return false;
    }

    @Override
    public int getWindowTitleLayout() {
        return R.layout.impact_window_title_ia_portfolio;
    }

    @Override
    public Boolean getSystemDarkOverride() {
        // Returns a non-null true, so this screen always asks for the dark override instead of
        // leaving the choice unset.
        return true;
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }
}
