/*
 * Hosts a web-driven fragment as the activity's main fragment and forwards new intents, back
 * presses, nav-menu clicks, pending-work checks and default config to it. Unconsumed back presses
 * and accepted menu clicks both end in onViewReady. That method either asks the user to confirm
 * exit when the fragment reports pending work, or finishes, first setting RESULT_OK with
 * getResultIntent when a subclass supplies one. Theming, resize mode and the coordinator container
 * are fixed here; split layout also needs Control to allow it.
 */
package atws.activity.melneno;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.Defaults;
import atws.activity.base.FragmentHostActivity;
import atws.activity.base.GuardedActivity;
import atws.activity.navmenu.NavMenuHandler;

import control.Control;

import utils.OptionalValue;

public abstract class WebDrivenActivity extends FragmentHostActivity implements Defaults, GuardedActivity {

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean isMaxWidthDisabled() {
        return true;
    }

    @Override
    public boolean isBackAllowed2() {
        return false;
    }

    public Intent getResultIntent() {
        return null;
    }

    @Override
    public boolean hasAdjustResizeMode() {
        return true;
    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return super.isSplitLayoutEnabled() && Control.getInstance().allowsSplitLayout();
    }

    @Override
    public void onNewIntentHook(Intent intent) {
        super.onNewIntentHook(intent);
        // getMainFragment must return a WebDrivenFragment or null, because any other fragment type
        // fails this cast.
        WebDrivenFragment f = (WebDrivenFragment) getMainFragment();
        if (f != null) {
            f.handleNewIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        WebDrivenFragment f = (WebDrivenFragment) getMainFragment();
        // A false return means the fragment did not consume the press, so the screen tries to
        // close through onViewReady; with no fragment the press is ignored.
        if (f != null && !f.handleBackPress()) {
            onViewReady();
        }
    }

    public BaseActivity.ContainerType getContainerType() {
        return BaseActivity.ContainerType.COORDINATOR_LAYOUT;
    }

    @Override
    public void onCreateContent(Bundle bundle) {
        // The container type is set before super.onCreateContent runs, so an override of
        // getContainerType is in place when the content is built.
        setContainerType(getContainerType());
        super.onCreateContent(bundle);
    }

    @Override
    public final void onNavMenuClick(View view) {
        WebDrivenFragment f = (WebDrivenFragment) getMainFragment();
        if (f != null) {
            // There are three outcomes: null does nothing more, false falls back to the default
            // menu handling, and true closes the screen through onViewReady.
            Boolean b = f.onNavMenuClick(view);
            if (b != null) {
                if (!b.booleanValue()) {
                    super.onNavMenuClick(view);
                } else {
                    onViewReady();
                }
            }
        }
    }

    @Override
    public void onViewReady() {
        if (hasPendingWork()) {
            // Instead of finishing, the user is asked through the nav-menu handler whether to
            // leave.
            NavMenuHandler.confirmExit(this, getNavMenuController());
        } else {
            Intent intent = getResultIntent();
            if (intent != null) {
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * The page closed the screen: it finishes with its result intent, if any.
     */
    public void finishWebActivity() {
        // Unlike onViewReady, this makes no pending-work check, so the screen closes even when the
        // fragment still reports work.
        Intent intent = getResultIntent();
        if (intent != null) {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onConfigChangedLayout(Configuration newConfig) {
        applyToolbarStyle();
        super.onConfigChangedLayout(newConfig);
    }

    /**
     * Leaving now drops work when the page of the main fragment has moved on from its root page.
     */
    @Override
    public boolean hasPendingWork() {
        WebDrivenFragment f = (WebDrivenFragment) getMainFragment();
        return f != null && f.hasPendingWork();
    }

    /**
     * Whether the screen offers the navigation menu.
     */
    public boolean hasNavigationMenu() {
        return true;
    }

    @Override
    public boolean hasNavMenuSupport() {
        // The menu is offered only when both this screen's own flag and the superclass support
        // hold.
        return hasNavigationMenu() && super.hasNavMenuSupport();
    }

    /**
     * Whether the screen offers the extra actions of its toolbar.
     */
    public boolean allowsExtraAction() {
        return true;
    }

    @Override
    public OptionalValue getDefaultConfig() {
        WebDrivenFragment f = (WebDrivenFragment) getMainFragment();
        // With no main fragment, an empty OptionalValue is returned.
        return f != null ? f.getDefaultConfig() : OptionalValue.empty();
    }
}
