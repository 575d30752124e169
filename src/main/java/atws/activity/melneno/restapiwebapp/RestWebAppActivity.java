/*
 * Base activity for screens whose main fragment holds a web app. It passes layout changes, new
 * intents, back presses, nav menu clicks and privacy refreshes to that fragment. The fragment is
 * cast to BaseContainerForWebAppWithAccountSelector, so the main fragment must be of that type or
 * null. Closing always goes through onViewReady, which sets RESULT_OK and finishes because
 * hasPendingWork is fixed at false.
 */
package atws.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import atws.activity.base.Defaults;
import atws.activity.base.FragmentHostActivity;
import atws.activity.base.GuardedActivity;
import atws.activity.navmenu.NavMenuHandler;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.app.R;

/**
 * base class of REST api activity
 */
public abstract class RestWebAppActivity extends FragmentHostActivity implements GuardedActivity, Defaults {

    @Override
    public final boolean hasPendingWork() {
        // This is final, so no subclass can make onViewReady take the confirmExit path.
        return false;
    }

    @Override
    public boolean hasAdjustResizeMode() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_default_back_fullset;
    }

    @Override
    public void onConfigChangedLayout( Configuration newConfig ) {
        applyToolbarStyle();
        super.onConfigChangedLayout( newConfig );
    }

    @Override
    public void onLayoutChanged( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom ) {
        super.onLayoutChanged( v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom );
        // Layout changes reach the fragment only after the base has handled them. They only arrive
        // when a subclass opts in through shouldListenLayoutChanges.
        BaseContainerForWebAppWithAccountSelector mainFragment = (BaseContainerForWebAppWithAccountSelector) getMainFragment();
        if( mainFragment != null )
            mainFragment.forwardLayout( v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom );
    }

    /**
     * Whether the screen follows the layout changes of its content through onLayoutChanged.
     */
    public boolean shouldListenLayoutChanges() {
        return false;
    }

    @Override
    public boolean hasLayoutListener() {
        // Subclasses switch layout listening on by overriding shouldListenLayoutChanges, not this
        // method.
        return shouldListenLayoutChanges();
    }

    @Override
    public boolean isImpactApp() {
        return false;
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
    public void onNewIntentHook( Intent intent ) {
        super.onNewIntentHook( intent );
        BaseContainerForWebAppWithAccountSelector mainFragment = (BaseContainerForWebAppWithAccountSelector) getMainFragment();
        if( mainFragment != null )
            mainFragment.forwardIntent( intent );
    }

    @Override
    public void onBackPressed() {
        // The base back handling is never called. The screen closes only when the fragment does
        // not ask to refresh on resume, and with no fragment a back press does nothing.
        BaseContainerForWebAppWithAccountSelector mainFragment = (BaseContainerForWebAppWithAccountSelector) getMainFragment();
        if( mainFragment != null ) {
            if( !mainFragment.shouldRefreshOnResume() ) {
                onViewReady();
            }
        }
    }

    @Override
    public void onNavMenuClick( View v ) {
        BaseContainerForWebAppWithAccountSelector mainFragment = (BaseContainerForWebAppWithAccountSelector) getMainFragment();

        if( mainFragment != null ) {
            // The answer has three states. Null means the fragment handled the click and nothing
            // more is done, true runs the base back handling, and false opens the default nav
            // menu.
            Boolean result = mainFragment.onNavMenuClick( v );
            if( result != null ) {
                if( result ) {
                    super.onBackPressed();
                } else {
                    super.onNavMenuClick( v );
                }
            }
        } else {
            super.onNavMenuClick( v );
        }
    }

    @Override
    public boolean isMaxWidthDisabled() {
        return true;
    }

    @Override
    public void onViewReady() {
        // Because hasPendingWork always returns false here, this sets RESULT_OK with an empty
        // intent and finishes.
        if( hasPendingWork() ) {
            NavMenuHandler.confirmExit( this, getNavMenuController() );
        } else {
            setResult( Activity.RESULT_OK, new Intent() );
            finish();
        }
    }

    @Override
    public void refreshPrivacyModeViews() {
        BaseContainerForWebAppWithAccountSelector mainFragment = (BaseContainerForWebAppWithAccountSelector) getMainFragment();
        // Whether the drawer is allowed comes from the fragment; the base refresh is used only
        // when there is no fragment.
        if( mainFragment != null )
            updatePrivacyViews( mainFragment.isDrawerAllowed() );
        else
            super.refreshPrivacyModeViews();
    }
}
