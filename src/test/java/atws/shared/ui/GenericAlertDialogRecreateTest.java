/*
 * Shows two GenericAlertDialogFragment instances on one fragment manager and recreates the host
 * activity. It then clicks the positive button of the dialog found by tag "dialog1". Both actions
 * add to the same list, so the list records which action ran and how many times.
 */
package atws.shared.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import app.dialogs.DialogItem;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.StateProvider;
import atws.ui.dialog.GenericAlertDialogFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Two alert dialogs open at once keep their own button actions when the screen is recreated (a
 * rotation): the first dialog's OK runs the first dialog's action.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericAlertDialogRecreateTest {

    /**
     * Smallest host that exposes an ActivityStateMask through StateProvider. The mask is an
     * instance field, so the recreated activity gets a new one.
     */
    public static class Host extends AppCompatActivity implements StateProvider {
        final ActivityStateMask model = new ActivityStateMask(this);

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate because AppCompat dialogs need an AppCompat
            // theme when the activity and its restored fragments are created.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            // The mask hears of the creation before super.onCreate, which is where the saved
            // dialog fragments are attached again.
            model.onCreate();
            super.onCreate(savedInstanceState);
        }

        @Override
        public ActivityStateMask getModel2() {
            return model;
        }
    }

    @Test
    public void eachRecreatedDialogRunsItsOwnAction() {
        List<String> ran = new ArrayList<>();
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        GenericAlertDialogFragment.create(new DialogItem.Builder(1, 0, "First", "Delete the first?")
                .setPositiveLabel("OK").setPositiveAction(() -> ran.add("first"))).show(fm, "dialog1");
        GenericAlertDialogFragment.create(new DialogItem.Builder(2, 0, "Second", "Delete the second?")
                .setPositiveLabel("OK").setPositiveAction(() -> ran.add("second"))).show(fm, "dialog2");
        // show() commits its fragment transaction later, so idling the main looper makes both
        // dialogs exist before the recreation.
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() saves state, destroys the activity and builds a new Host whose fragment
        // manager restores both dialogs. The actions are lambdas, so the check is that each
        // restored fragment gets its own action back and not the other dialog's.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup uses the new activity's manager, because earlier references point at
        // destroyed instances.
        GenericAlertDialogFragment first = (GenericAlertDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog1");
        ((AlertDialog) first.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle again so any click handling posted to the main looper runs before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("first"), ran);
    }
}
