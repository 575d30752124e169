/*
 * Starts the web-driven column chooser for a RowLayout and reports back which layout was
 * customised. All launch methods lead to launchWithSecTypeAndTitle. It puts the layout id and
 * type, plus an optional security type and title, into the extras and starts this screen for a
 * COLUMNS_CHOOSER result. WebAppColumnsChooserFragment reads those extras into its subscription.
 */
package atws.activity.sydalio;

import app.logging.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.WebDrivenActivity;
import atws.app.R;
import atws.shared.ui.table.RowLayout;
import atws.shared.util.ActivityRequestCodes;

public class WebAppColumnsChooserActivity extends WebDrivenActivity {
    public static void launch(Activity parent, RowLayout layoutToCustomize) {
        launchWithSecType(parent, layoutToCustomize, null);
    }

    /** The same launch under the name the quotes screens use. */
    public static void start(Activity parent, RowLayout layoutToCustomize) {
        launch(parent, layoutToCustomize);
    }

    public static void launchWithSecType(Activity parent, RowLayout layoutToCustomize, String secType) {
        launchWithSecTypeAndTitle(parent, layoutToCustomize, secType, null);
    }

    /**
     * A null or empty security type or title is left out of the extras, so the fragment reads null
     * and no title is set.
     */
    public static void launchWithSecTypeAndTitle(Activity parent, RowLayout layoutToCustomize, String secType, String title) {
        Intent intent = new Intent(parent, WebAppColumnsChooserActivity.class);
        intent.putExtra("atws.layout_id", layoutToCustomize.getLayoutId());
        intent.putExtra("atws.layout_type", layoutToCustomize.getLayoutType().getKey());
        if (StringUtils.isNotEmpty(secType)) {
            intent.putExtra("atws.activity.secType", secType);
        }
        if (StringUtils.isNotEmpty(title)) {
            intent.putExtra("atws.activity.title", title);
        }
        // With CLEAR_TOP and SINGLE_TOP, an instance already on top receives the new intent
        // instead of a second copy being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        parent.startActivityForResult(intent, ActivityRequestCodes.COLUMNS_CHOOSER);
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        if (getIntent().hasExtra("atws.activity.title")) {
            setTitle(getIntent().getStringExtra("atws.activity.title"));
        }
    }

    @Override
    public Intent getResultIntent() {
        // When the launch carried a layout id, the result holds only that id: a launch for layout
        // "L1" returns an intent whose single extra is "L1". Otherwise the base result is used.
        Intent resultIntent = getIntent();
        String customizedLayoutId = resultIntent != null ? resultIntent.getStringExtra("atws.layout_id") : null;
        if (StringUtils.isEmpty(customizedLayoutId)) {
            return super.getResultIntent();
        }

        resultIntent = new Intent();
        resultIntent.putExtra("atws.layout_id", customizedLayoutId);
        return resultIntent;
    }

    @Override
    public WebAppColumnsChooserFragment createMainFragment() {
        WebAppColumnsChooserFragment fragment = new WebAppColumnsChooserFragment();
        fragment.setArguments(getIntent().getExtras());
        // The title is applied here as well as in onCreateContent.
        String backendProvidedActivityTitle = getIntent().getExtras().getString("atws.activity.title");
        if (StringUtils.isNotEmpty(backendProvidedActivityTitle)) {
            setTitle(backendProvidedActivityTitle);
        }
        return fragment;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean hasPendingWork() {
        return false;
    }

    @Override
    public String getSubscriptionName() {
        return "WebAppColumnsChooserActivity";
    }
}
