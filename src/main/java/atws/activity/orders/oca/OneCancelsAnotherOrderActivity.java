/*
 * Hosts the one-cancels-another order screen. It builds the main fragment from the launching
 * intent's extras and titles the toolbar with the OCA string. The navigation button acts as back.
 * The overflow menu holds a single About OCA action that runs openHelp. getSubscriptionName
 * returns a fixed name for this screen.
 */
package atws.activity.orders.oca;

import resources.StringResources;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.LinksUtils2;

import java.util.ArrayList;
import java.util.List;

public final class OneCancelsAnotherOrderActivity extends FragmentHostActivity {
    @Override
    public OneCancelsAnotherOrderFragment createMainFragment() {
        OneCancelsAnotherOrderFragment fragment = new OneCancelsAnotherOrderFragment();
        Intent intent = getIntent();
        // The extras become the fragment's arguments; if there is no launching intent, the
        // fragment gets null arguments.
        fragment.setArguments(intent != null ? intent.getExtras() : null);
        return fragment;
    }


    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // The title is set after the base content setup and is skipped when getToolbar returns
        // null.
        super.onCreateContent(savedInstanceState);
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setTitleText(StringResources.getString(R.string.ONE_CANCELS_ANOTHER));
        }
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_back_3dot;
    }

    @Override
    public void onNavMenuClick(View navBackButton) {
        super.onBackPressed();
    }

    public static final void openHelp() {
        // Opens the FAQ entry tagged oca_mobile, titled with the same localized string as the
        // toolbar.
        LinksUtils2.openFaqForTag("oca_mobile", StringResources.getString(R.string.ONE_CANCELS_ANOTHER));
    }

    @Override
    public List getMenuItems() {
        List<PageConfigContext> result = new ArrayList<>();
        result.add(new PageConfigContext(
                R.string.ABOUT_OCA,
                PageConfigContext.PageConfigType.ACTION,
                OneCancelsAnotherOrderActivity::openHelp,
                null,
                "AboutOCA",
                R.drawable.ic_help_cropped
        ));
        return result;
    }

    @Override
    public String getSubscriptionName() {
        return "OneCancelsAnotherOrderActivity";
    }
}
