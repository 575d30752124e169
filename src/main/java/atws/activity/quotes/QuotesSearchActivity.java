/*
 * QuotesActivity variant for searches and scanners. It hosts QuotesSearchFragment under a plain
 * back header, with no tooltips, options menu or search click listener. Because hasPendingWork is
 * false, the toolbar is set up as non-root and the nav button always acts as back.
 */
package atws.activity.quotes;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import atws.app.R;

public class QuotesSearchActivity extends QuotesActivity {
    @Override public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        View headerLabel = findViewById(R.id.header_label);
        if (headerLabel != null) {
            // A null background drawable removes the header label's background; this runs after
            // super has inflated the header.
            headerLabel.setBackgroundDrawable(null);
        }
    }

    @Override public BaseRegularQuotesFragment createMainFragment() {
        QuotesSearchFragment qsf = new QuotesSearchFragment();
        qsf.setArguments( getIntent().getExtras() );

        return qsf;
    }

    @Override
    public boolean supportsTooltips() {
        return false;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_default_back;
    }

    @Override
    public boolean hasPendingWork() {
        // Overrides the open-in-root check, so this screen is never treated as a root page.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return false;
    }

    @Override
    public void onNavMenuClick(View view) {
        onBackPressed();
    }

    @Override
    public View.OnClickListener createSearchClickListener() {
        // A null listener means no search click handler is attached.
        return null;
    }
}
