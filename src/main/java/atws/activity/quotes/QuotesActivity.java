/*
 * Activity hosting the watchlist screen. It creates either the simplified or the regular quotes
 * fragment. It then hands the data model, page model, host fragment, title and menu items to that
 * fragment by casting it to BaseRegularQuotesFragment. hasPendingWork is true only when the
 * activity is open in the root. That value sets up toolbar back navigation and decides whether a
 * nav-menu click opens the menu or acts as back. Activity results reach the fragment only after
 * filtering, and super always handles them afterwards.
 */
package atws.activity.quotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.ActivityLogic;
import atws.activity.base.ActivityNavigationMenu;
import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentHostActivity;
import atws.activity.base.GuardedActivity;
import atws.activity.base.TargetProvider;
import atws.activity.quotes.simplified.SimplifiedWatchlistFragment;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.util.BaseUIUtil;
import atws.util.RootActivity;

import control.AppType;
import control.Control;

import java.util.List;

import app.quotes2.QuotePageHost;
import app.quotes2.QuotePageModel;
import app.quotes2.QuotesPageTracker;
import app.quotes2.QuotesPresenter;

import utils.CommonUtils2;

public class QuotesActivity extends FragmentHostActivity
        implements TargetProvider, QuotesPresenter, GuardedActivity, ConfigMenuSupport {
    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateContent(savedInstanceState);
        // The toolbar back setup depends on hasPendingWork, which subclasses override;
        // QuotesSearchActivity returns false.
        BaseUIUtil.setBackNavigation(getToolbar(), hasPendingWork());
    }

    @Override
    public BaseRegularQuotesFragment createMainFragment() {
        // The simplified watchlist is used when its feature check is on or the app type is
        // GLOBAL_TRADER; otherwise a plain QuotesFragment is used.
        QuotesFragment f = SimplifiedWatchlistFragment.isEnabled() || AppType.currentApp() == AppType.GLOBAL_TRADER ?
                SimplifiedWatchlistFragment.newInstance() :
                new QuotesFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    /**
     * Starts nothing itself; it passes this activity to the main fragment's
     * isNavigationOverridden.
     */
    @Override
    public void startDefaultActivity() {
        ((BaseRegularQuotesFragment) getMainFragment()).isNavigationOverridden(this);
    }

    @Override
    public void onBackBlocked(ActivityLogic activityLogic) {
        CommonUtils2.logDebug("onNoPaperAccountDisclaimerDialogNeeded()");
        // The default blocked-back handling runs only when displayImportDialogIfNeeded returns
        // false.
        if (!((BaseRegularQuotesFragment) getMainFragment()).displayImportDialogIfNeeded())
            super.onBackBlocked(activityLogic);
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public QuotePageModel getDataModel() {
        return ((BaseRegularQuotesFragment) getMainFragment()).getDataModel();
    }

    @Override
    public boolean isMaxWidthDisabled() {
        return true;
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        setTitle(((BaseRegularQuotesFragment) getMainFragment()).getTitle());
    }

    @Override public
    ActivityLogic createDelegate(ActivityLogic.Host host) {
        return new ActivityNavigationMenu(host) {
            // Uses the same fragment check as onBackBlocked: the disclaimer is skipped whenever
            // displayImportDialogIfNeeded returns true.
            @Override public boolean shouldSkipDisclaimer() {
                return ((BaseRegularQuotesFragment) getMainFragment()).displayImportDialogIfNeeded();
            }
        };
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public QuotePageHost getPageModel() {
        return ((BaseRegularQuotesFragment) getMainFragment()).getPageModel();
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_privacy_3dot;
    }

    @Override
    public List getMenuItems() {
        return ((BaseRegularQuotesFragment) getMainFragment()).getMenuItems();
    }

    @Override
    public boolean hasPendingWork() {
        return isOpenInRoot();
    }

    @Override
    public RootActivity getTarget() {
        // A new RootActivity pointing at this class is built on each call.
        return new RootActivity(QuotesActivity.class);
    }

    @Override
    public QuotesPageTracker getHostFragment() {
        return ((BaseRegularQuotesFragment) getMainFragment()).getHostFragment();
    }

    @Override
    public void onNavMenuClick(View view) {
        // When opened in the root, the nav button keeps its menu behavior; anywhere else it acts
        // as back.
        if (hasPendingWork()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
        if (Control.isDebugEnabled()) {
            CommonUtils2.logInfo("QuotesActivity.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        }
        // True only when the upper 16 bits of requestCode are zero. For example, 5 >> 16 is 0,
        // which gives true, while 65541 >> 16 is 1, which gives false.
        boolean poppingDone = requestCode >> 16 == 0;
        // A result goes to the fragment only if it has data, resultCode is RESULT_OK and no
        // collapse is in progress. super always runs afterwards.
        if (data != null && resultCode == RESULT_OK && poppingDone && !ActivityCollapser.getInstance().isCollapsing()) {
            ((BaseRegularQuotesFragment) getMainFragment()).deferActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResultGuarded2(requestCode, resultCode, data);
    }

    @Override
    public String getSubscriptionName() {
        return "QuotesActivity";
    }
}
