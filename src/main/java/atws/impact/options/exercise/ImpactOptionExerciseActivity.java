/*
 * Hosts the option exercise fragment under a header with feedback, FAQ and back controls and
 * passes the launching intent's extras to it as arguments; it is not a navigation root.
 */
package atws.impact.options.exercise;

import android.content.Intent;

import atws.activity.exercise.OptionExerciseActivity;
import atws.app.R;

public final class ImpactOptionExerciseActivity extends OptionExerciseActivity<ImpactOptionExerciseFragment> {
    @Override
    public String loggerName() {
        return "ImpactOptionExerciseActivity";
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_default_feedback_faq_back;
    }

    @Override
    public ImpactOptionExerciseFragment createMainFragment() {
        ImpactOptionExerciseFragment fragment = new ImpactOptionExerciseFragment();
        Intent intent = getIntent();
        // Without an intent the fragment gets null arguments.
        fragment.setArguments(intent != null ? intent.getExtras() : null);
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
