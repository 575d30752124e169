/*
 * Activity for the web-driven option exercise screen, without a navigation menu and with a
 * back-button title bar. Its main fragment is an OptionExerciseFragment that receives the
 * launching intent's extras as arguments.
 */
package atws.activity.exercise;

import android.os.Bundle;

import atws.activity.melneno.WebDrivenActivity;
import atws.app.R;

public class OptionExerciseActivity<FragT extends OptionExerciseFragment> extends WebDrivenActivity {

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
    }

    @Override
    public OptionExerciseFragment createMainFragment() {
        OptionExerciseFragment fragment = new OptionExerciseFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_default_back;
    }

    @Override
    public boolean hasNavigationMenu() {
        return false;
    }

    @Override
    public boolean isImpactApp() {
        OptionExerciseFragment mainFragment = (OptionExerciseFragment ) getMainFragment();
        // Defers to the main fragment when present; before it exists the result is false here,
        // since hasNavigationMenu returns false and the && stops there.
        return mainFragment != null ? mainFragment.isImpactApp() : hasNavigationMenu() && super.isImpactApp();
    }

    @Override
    public String getLogTag() {
        return "OptionExerciseActivity";
    }
}
