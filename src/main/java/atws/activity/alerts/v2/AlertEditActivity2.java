/*
 * Hosts an AlertEditFragment that receives the intent extras, and sends toolbar navigation and
 * every key press to that fragment's edit controller. When no fragment exists yet, key presses
 * fall back to default handling. The title reads Edit or Create depending on whether an order id
 * extra is present, and a privacy-mode snackbar is anchored to the button holder. It also exposes
 * the fragment's alert screen to code that looks for an AlertViewProvider.
 */
package atws.activity.alerts.v2;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.activity.alerts.AlertActivityView;
import atws.shared.activity.alerts.AlertDetailBase;
import atws.shared.activity.alerts.AlertViewProvider;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.TwsToolbar;

import resources.StringResources;

import utils.PrivacyModeSnackbar;

public final class AlertEditActivity2 extends FragmentHostActivity implements AlertViewProvider, ConfigMenuSupport {
    /**
     * Returns null until the main fragment exists; the cast relies on createMainFragment returning
     * an AlertEditFragment.
     */
    private final AlertEditFragment.AlertEditController getEditController() {
        AlertEditFragment alertEditFragment = (AlertEditFragment) getMainFragment();
        if (alertEditFragment != null) {
            return alertEditFragment.getController();
        }
        return null;
    }

    public static final void onNavigationClick(AlertEditActivity2 alertEditActivity2, View view) {
        AlertDetailBase controller = alertEditActivity2.getEditController();
        if (controller != null) {
            // A navigation tap is sent as key code 4 with a null event, so the controller's key
            // handling must accept a null KeyEvent.
            controller.onKeyDown(4, null);
        }
    }

    @Override
    public void onCreateContent(Bundle bundle) {
        // The keyboard stays closed on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateContent(bundle);
        // The toolbar is read only after super.onCreateContent, and a null toolbar or navigation
        // view skips the listener and title setup.
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            View navigationView = toolbar.getNavigationView();
            if (navigationView != null) {
                navigationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onNavigationClick(AlertEditActivity2.this, view);
                    }
                });
            }
        }
        TwsToolbar toolbar2 = getToolbar();
        if (toolbar2 != null) {
            // For example, an intent carrying atws.act.order.orderId gets the edit title, and any
            // other intent gets the create title.
            toolbar2.setTitleText(StringResources.getString(getIntent().hasExtra("atws.act.order.orderId") ? R.string.EDIT_ALERT : R.string.CREATE_ALERT));
        }
        new PrivacyModeSnackbar().showInActivity(this, findViewById(R.id.button_holder));
    }

    @Override
    public AlertEditFragment createMainFragment() {
        AlertEditFragment alertEditFragment = new AlertEditFragment();
        // The fragment receives the intent extras, the order id included, so it can tell editing
        // from creating.
        alertEditFragment.setArguments(getIntent().getExtras());
        return alertEditFragment;
    }

    @Override
    public String getToolbarTitle() {
        return "2025_Alerts";
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public String getActivityName() {
        return "AlertEditActivity2";
    }

    @Override
    public AlertActivityView getAlertScreen() {
        AlertEditFragment alertEditFragment = (AlertEditFragment) getMainFragment();
        return alertEditFragment != null ? alertEditFragment.getAlertScreen() : null;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    public boolean hasAdjustResizeMode() {
        return true;
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        AlertDetailBase controller = getEditController();
        if (controller != null) {
            // When a controller exists, its result is returned as-is and super is never called, so
            // the controller decides the outcome for every key.
            return controller.onKeyDown(i, keyEvent);
        }
        return super.onKeyDown(i, keyEvent);
    }
}
