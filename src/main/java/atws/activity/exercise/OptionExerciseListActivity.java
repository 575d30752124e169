/*
 * Hosts the option-exercise list screen. The activity creates OptionExerciseListFragment as its
 * main fragment and takes its menu items from it. It sets the toolbar title from whether option
 * roll is supported, and the header layout from whether the screen was opened in the root. Opening
 * in the root also counts as pending work, which decides whether the navigation button opens the
 * nav menu or acts as back.
 */
package atws.activity.exercise;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.activity.base.GuardedActivity;
import atws.activity.base.TargetProvider;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.TwsToolbar;
import atws.util.RootActivity;

import control.Control;

import java.util.List;

import resources.StringResources;

public class OptionExerciseListActivity extends FragmentHostActivity implements TargetProvider, GuardedActivity, ConfigMenuSupport {
    @Override public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        TwsToolbar twsToolbar = getToolbar();
        if (twsToolbar != null) {
            // The title mentions roll only when the auth store reports option roll support; when
            // there is no toolbar the title is simply not set.
            twsToolbar.setTitleText(StringResources.getString(Control.instance().getAuthStore().isOptionRollSupported() ? R.string.OPTION_EXERCISE_ROLL : R.string.OPTION_EXERCISE));
        }
    }

    @Override public OptionExerciseListFragment createMainFragment() {
        return new OptionExerciseListFragment();
    }

    @Override public boolean isThemeable() {
        return true;
    }

    @Override public int getHeaderLayoutRes() {
        if (isOpenInRoot()) {
            return R.layout.option_exercise_list_window_title;
        } else {
            return R.layout.option_exercise_list_window_title_back;
        }
    }

    @Override public List getMenuItems() {
        // The cast requires the main fragment to be the OptionExerciseListFragment that
        // createMainFragment builds.
        return ((OptionExerciseListFragment) getMainFragment()).getMenuItems();
    }

    @Override public boolean hasPendingWork() {
        return isOpenInRoot();
    }

    @Override public RootActivity getTarget() {
        return new RootActivity(StringResources.getString(R.string.OPTION_EXERCISE_ROLL));
    }

    @Override public String getSubscriptionName() {
        return "OptionExerciseListActivity";
    }

    @Override public void onNavMenuClick(View anchorView) {
        // Opened in the root, the button opens the navigation menu through the base class; opened
        // anywhere else, it behaves like the back button.
        if (hasPendingWork()) {
            super.onNavMenuClick(anchorView);
        } else {
            onBackPressed();
        }
    }
}
