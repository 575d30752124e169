package app.locale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.login.SelectRegionBottomSheetDialogFragment;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BaseUIUtil;

/**
 * The screen that holds the login form: the form's logic (BaseLoginActLogic and its subclasses)
 * finds its views, dialogs and host activity through it.
 */
public interface LoginScreen {

    String SELECT_REGION_TAG = "SELECT.REGION.BOTTOM.SHEET.DIALOG.FRAGMENT";

    <T extends View> T findViewById(int id);

    <T extends View> T requireViewById(int id);

    Activity getActivity();

    FragmentActivity getFragmentActivity();

    /**
     * The activity that hosts the form; for a login activity, the activity itself.
     */
    default FragmentActivity getHostActivity() {
        return getFragmentActivity();
    }

    /**
     * True when the form is shown inside another screen rather than as the login screen itself.
     */
    boolean isEmbedded();

    /**
     * A phone held in landscape has no room for the hints around the form.
     */
    default boolean isCompactLayout() {
        Activity activity = getActivity();
        return !BaseUIUtil.isTablet(activity) && !BaseUIUtil.isPortrait(activity);
    }

    void setSecondaryVisible(boolean visible);

    /**
     * The login button was pressed.
     */
    void onLoginClicked();

    default void performLogin() {
        onLoginClicked();
    }

    default void showTooltipAt(Tooltip tooltip, View anchor) {
        Tooltip.showWhenLaidOut((ViewGroup) getActivity().getWindow().getDecorView(), tooltip, anchor, 0);
    }

    /**
     * The device's region can't be used for login: the user picks one.
     */
    default void showRegionNotSupported() {
        SelectRegionBottomSheetDialogFragment.SelectRegionFragmentCompanion.create().show(getFragmentActivity().getSupportFragmentManager(), SELECT_REGION_TAG);
    }

    /**
     * Tints the background of the screen (true) or takes the tint away (false); screens without a
     * background of their own ignore it.
     */
    void applyBackgroundTint(boolean apply);

    void showDialog(int id);

    boolean showDialog(int id, Bundle args);

    PackageManager getPackageManager();

    void startActivity(Intent intent);

    void onBackPressed();
}
