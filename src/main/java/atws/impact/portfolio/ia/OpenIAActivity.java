/*
 * Hosts a web view fragment inside a toolbar activity. createMainFragment passes the intent extras
 * to a new Gen2WebViewFragment, and onCreateContent wires the header's close button to
 * closeActivity once the parent has built the content. The header comes from the IA portfolio
 * title layout, and a dark system override is always requested. The screen reports itself as not
 * an impact app and uses its own subscription name.
 */
package atws.impact.portfolio.ia;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.app.R;

public class OpenIAActivity extends RestWebAppToolbarActivity {

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        View toolbar = getToolbar();
        // Both lookups are null-checked, so a header without the toolbar or close button leaves
        // the screen without a close handler instead of failing.
        if (toolbar != null) {
            ImageView closeButton = toolbar.findViewById(R.id.ia_close_button);
            if (closeButton != null) {
                closeButton.setOnClickListener(view -> this.onCloseClicked(view));
            }
        }
    }

    @Override
    public Gen2WebViewFragment createMainFragment() {
        Gen2WebViewFragment fragment = new Gen2WebViewFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public final void onCloseClicked(View view) {
        closeActivity();
    }

    @Override
    public Boolean getSystemDarkOverride() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.impact_window_title_ia_portfolio;
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    @Override
    public String getSubscriptionName() {
        return "OpenIAActivity";
    }

}
