/*
 * Hosts the open-account web view by creating IAOpenAccountFragment as the main fragment.
 */
package atws.activity.portfolio.ia;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

public class IAOpenAccountActivity extends Gen2WebViewActivity {

    @Override
    public Gen2WebViewFragment createMainFragment() {
        IAOpenAccountFragment f = new IAOpenAccountFragment();
        // The launching intent's extras become the fragment arguments.
        f.setArguments( getIntent().getExtras() );
        return f;
    }
}
