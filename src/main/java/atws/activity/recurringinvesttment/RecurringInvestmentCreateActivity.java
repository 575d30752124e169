/*
 * Opens the recurring-investment creation web view by creating a RecurringInvestmentCreateFragment
 * and passing the activity's launch extras to it as fragment arguments.
 */
package atws.activity.recurringinvesttment;

import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

public class RecurringInvestmentCreateActivity extends Gen2WebViewActivity {

    @Override
    public Gen2WebViewFragment createMainFragment() {
        final Gen2WebViewFragment fragment = new RecurringInvestmentCreateFragment();
        final Bundle bundle = getIntent().getExtras();
        fragment.setArguments(bundle);
        return fragment;
    }
}
