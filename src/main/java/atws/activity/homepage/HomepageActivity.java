/*
 * Hosts a HomepageFragment as the main fragment of a web-driven screen and connects the toolbar
 * and config menu to it. Intent extras flow into the fragment's arguments when the fragment is
 * created and again on each new intent, and the fragment's subscription is reloaded after the new
 * intent. Header text, the custom title layout and the config menu items are all read from the
 * fragment. The main fragment must therefore exist before onResumeSetup or getMenuItems run.
 */
package atws.activity.homepage;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.ToolbarHelper;
import atws.activity.melneno.WebDrivenActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.TwsToolbar;

import java.util.List;

@SuppressWarnings("rawtypes")
public class HomepageActivity extends WebDrivenActivity implements ConfigMenuSupport, ToolbarHelper {

    @Override
    public void setNavDrawable(TwsToolbar.NavDefaultDrawable drawable) {
        // The caller's icon is kept only when the screen is opened in the root container;
        // otherwise the nav icon is forced to BACK.
        getToolbar().setNavigationType(isOpenInRoot() ? drawable : TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public boolean isBackAllowed2() {
        return false;
    }

    @Override
    public HomepageFragment createMainFragment() {
        final HomepageFragment homepageFragment = new HomepageFragment();
        // Extras pass straight through, so a launch intent without extras leaves the fragment with
        // null arguments.
        homepageFragment.setArguments(getIntent().getExtras());
        return homepageFragment;
    }

    @Override
    public void onNewIntentHook(Intent intent) {
        super.onNewIntentHook(intent);

        HomepageFragment homepageFragment = (HomepageFragment) getMainFragment();
        // With no main fragment yet, the new extras are dropped and no reload happens.
        if (homepageFragment != null) {
            Bundle extras = intent != null ? intent.getExtras() : null;
            homepageFragment.setArguments(extras);
            // The reload comes after the arguments are replaced.
            homepageFragment.refreshSubscription();
            getLogger().log("onNewIntentGuarded:" + (extras != null ? extras.keySet() : "null"));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        setHeader(((HomepageFragment)getMainFragment()).getTitle(), ((HomepageFragment)getMainFragment()).getTitleLayoutId());
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_root_container;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List getMenuItems() {
        return ((HomepageFragment) getMainFragment()).getConfigMenuItems();
    }

    @Override
    public boolean hasPendingWork() {
        return isOpenInRoot();
    }

    @Override
    public String getSubscriptionName() {
        return HomepageActivity.class.getSimpleName();
    }

    @Override
    public void setHeader(String title, int titleLayoutId) {
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            // A zero id skips inflation and leaves any earlier custom title view in place; the
            // title text is set either way.
            if (titleLayoutId != 0)
                toolbar.setCustomTitleView(getLayoutInflater().inflate(titleLayoutId, null));
            toolbar.setTitleText(title);
        }
    }
}
