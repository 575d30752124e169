/*
 * Activity base that wires a floating action button to open the trade launchpad and links
 * launchpad fragments to the portfolio subscription. onFabLaunched finds the button, sets its
 * click handler and sets its visibility. A click is posted through UiPoster when available, then
 * openTradeLaunchpad checks that the activity can still act. onAttachFragment reuses a child
 * subscription with a matching key, or adds the fragment's own. shrinkExpandFab keeps the button
 * extended only while the scroll is at the top.
 */
package atws.activity.base;

import app.nav.AppFacade;

import android.view.View;

import androidx.fragment.app.Fragment;

import atws.activity.main.UiPoster;
import atws.activity.portfolio.BaseTradeLaunchpadFragment;
import atws.activity.portfolio.PortfolioSubscription;
import atws.shared.activity.base.BaseSubscription;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import control.AppType;

import java.util.List;

import utils.CommonUtils2;

public abstract class LaunchpadFabActivity extends BaseActivity {
    public View fab;

    /**
     * Calls extend or shrink only when the current state differs, so repeated calls asking for the
     * same state do nothing.
     */
    public static void setFabExtended(boolean extend, final ExtendedFloatingActionButton extendedFab) {
        if (extend && !extendedFab.isExtended()) {
            extendedFab.extend();
        } else if (!extend && extendedFab.isExtended()) {
            extendedFab.shrink();
        }
    }

    public boolean shouldShowFab() {
        return isImpactApp();
    }

    @Override
    public void onFabLaunched(int fabButtonId) {
        // If no view has that id, fab stays null, no listener is set and updateFabVisibility does
        // nothing.
        fab = findViewById(fabButtonId);
        if (fab != null) {
            fab.setOnClickListener(view -> onFabClick(view));
            updateFabVisibility();
        }
    }

    /**
     * getSubscription4 takes priority; getCurrentSubscription is used only when it returns null.
     */
    public final BaseSubscription getSubscriptionOrDefault() {
        // Falls back to the current subscription when none is set
        BaseSubscription sub = getSubscription4();
        return sub == null ? getCurrentSubscription() : sub;
    }

    public void updateFabVisibility() {
        if (fab != null) {
            if (isImpactApp()) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When this activity is a UiPoster, opening is deferred through post2 instead of running
     * inside the click callback.
     */
    public final void onFabClick(View view) {
        if (this instanceof UiPoster) {
            ((UiPoster) this).post2(this::openTradeLaunchpad);
        } else {
            openTradeLaunchpad();
        }
    }

    public void openTradeLaunchpad() {
        // Opens only when getModel2().isSavingInstanceState() is false and the activity is not
        // finishing; otherwise it logs and does nothing.
        if (!getModel2().isSavingInstanceState() && !isFinishing()) {
            AppFacade.getChartFactoryHost().onContext(this);
        } else {
            CommonUtils2.logError("Couldn't open Trade Launchpad as Activity has already saved its state");
        }
    }

    public boolean isImpactApp() {
        return AppType.impact();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (!(fragment instanceof BaseTradeLaunchpadFragment)) {
            return;
        }

        BaseSubscription portfolioSubscription = getSubscriptionOrDefault();
        if (portfolioSubscription == null) {
            return;
        }

        BaseTradeLaunchpadFragment launchpadFragment = (BaseTradeLaunchpadFragment) fragment;
        BaseSubscription existingSubscription = null;
        // The loop does not stop at a match, so if several children share the key, the last one is
        // used.
        for (BaseSubscription childrenSubscription : portfolioSubscription.getChildren()) {
            if (childrenSubscription.getKey().equals(launchpadFragment.getSubscriptionKey())) {
                existingSubscription = childrenSubscription;
            }
        }

        // With no match, the fragment's own subscription, if any, is added as a child; with a
        // match, the fragment adopts the existing one as a PortfolioSubscription.
        if (existingSubscription == null) {
            PortfolioSubscription ps = launchpadFragment.getSubscription();
            if (ps != null) {
                portfolioSubscription.addSubscription(ps);
            }
        } else {
            launchpadFragment.setSubscription((PortfolioSubscription) existingSubscription);
        }
    }

    public void shrinkExpandFab(View scrollableView) {
        if (fab instanceof ExtendedFloatingActionButton) {
            final ExtendedFloatingActionButton extendedFab = (ExtendedFloatingActionButton) fab;
            // scrollableView.canScrollVertically(-1) returns false if the scroll is at the very top, else returns true
            final boolean fullyVisible = !scrollableView.canScrollVertically(-1);
            // Posting defers the change to the button's UI queue; fullyVisible is captured as
            // computed at the time of the call.
            extendedFab.post(() -> setFabExtended(fullyVisible, extendedFab));
        }
    }
}
