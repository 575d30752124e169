/*
 * Settings screen hosting ImpactFyiSettingsFragment, with a static start helper. Whenever
 * AppFacade reports that a redirect is needed, at start, on content creation and on resume, the
 * activity is not shown directly; its intent is handed to the RoRwSwitchLogic to start when ready.
 * The fragment takes the intent extras as arguments, and the toolbar navigation button acts as
 * back.
 */
package atws.impact.fyi;

import app.nav.AppFacade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic;

public class ImpactFyiSettingsActivity extends FragmentHostActivity {
    public static void start(final RoRwSwitchLogic sw, final Context ctx, Bundle bundle) {
        final Intent mIntent = new Intent(ctx, ImpactFyiSettingsActivity.class);
        // A null bundle is allowed and just leaves the intent without extras.
        if (bundle != null) {
            mIntent.putExtras(bundle);
        }

        // With a redirect pending the launch is deferred through the switch logic instead of
        // starting the activity immediately.
        if (AppFacade.getInstance().shouldRedirect()) {
            sw.startWhenReady(mIntent);
        } else {
            ctx.startActivity(mIntent);
        }
    }

    @Override
    public ImpactFyiSettingsFragment createMainFragment() {
        ImpactFyiSettingsFragment f = new ImpactFyiSettingsFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @SuppressWarnings("squid:S1186")
    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        if (AppFacade.getInstance().shouldRedirect()) {
            // Finishing and relaunching through the switch keeps this instance from staying on
            // screen while a redirect applies; the new intent carries no extras, so the original
            // arguments are not passed on.
            finish();
            getRorwSwitch().startWhenReady(new Intent(this, getClass()));
        }
        getToolbar().getNavigationView().setOnClickListener(ImpactFyiSettingsActivity.this::onNavigationClick);
    }
    private void onNavigationClick(View v) {
        onBackPressed();
    }

    @SuppressWarnings("squid:S1186")
    @Override
    public void onResumeSetup() {
        // Repeats the check from onCreateContent so a redirect that applies when the activity
        // resumes is also honored.
        if (AppFacade.getInstance().shouldRedirect()) {
            finish();
            getRorwSwitch().startWhenReady(new Intent(this, getClass()));
        }
    }

    @Override
    public int getWindowTitleLayout() {
        return R.layout.window_title_nofyi_back;
    }

    @SuppressWarnings("squid:S1186")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public String getLogTag() {
        return "ImpactFyiSettingsActivity";
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }
}
