package atws.activity.lorvavia.enableuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import AlvoVik.LorvaViaClient;
import app.action.BaseModel;
import atws.StartTour;
import atws.app.R;
import backend.StandInServer;

/**
 * Enabling the authenticator for a user, after login: the enable-user screen takes the user name
 * and password, lists the phone the key service holds for the user, has the activation code sent
 * there, and activates the device key under a new PIN; the user is then activated on the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnableUserTest {

    @Test
    public void enablesTheUserWithTheCodeSentToItsPhone() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            // The screen is launched from the main screen and then built from the intent that
            // launch started; unlike the other tests, it is set up without visible().
            LorvaViaEnableUserActivity.launch(main, false);
            Activity a = Robolectric.buildActivity(LorvaViaEnableUserActivity.class, StartTour.waitForNextStart(main)).setup().get();
            // The waits for views here are not asserted: if a view never appears, the next
            // findViewById returns null and the step fails there instead.
            idleUntil(() -> a.findViewById(R.id.primaryButton) != null);
            a.findViewById(R.id.primaryButton).performClick();
            idleUntil(() -> a.findViewById(R.id.username_holder) != null);
            ((TextInputLayout) a.findViewById(R.id.username_holder)).getEditText().setText(user);
            ((TextInputLayout) a.findViewById(R.id.password_holder)).getEditText().setText(StandInServer.defaultPassword());
            a.findViewById(R.id.actionButton).performClick();
            String number = StandInServer.phoneOf(user);
            assertTrue(idleUntil(() -> shows(a, number)));
            a.findViewById(R.id.sms_btn).performClick();
            idleUntil(() -> a.findViewById(R.id.activation_code_holder) != null);
            ((TextInputLayout) a.findViewById(R.id.activation_code_holder)).getEditText().setText(server.smsSentTo(number));
            ((TextInputLayout) a.findViewById(R.id.pin_holder)).getEditText().setText("2468");
            ((TextInputLayout) a.findViewById(R.id.repeat_pin_holder)).getEditText().setText("2468");
            a.findViewById(R.id.actionButton).performClick();
            String succeeded = a.getString(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE);
            assertTrue(idleUntil(() -> shows(a, succeeded)));
            // Exactly one device key must be on record after this single activation.
            assertEquals(1, server.keyDevicesOf(user).size());
            assertTrue(new LorvaViaClient(BaseModel.resolveEnvironment(), BaseModel.getContext().getAccessor()).hasUser(user));
        } finally {
            server.stop();
        }
    }

    /** The screen, or the dialog shown over it, shows a view with the text. */
    public static boolean shows(Activity a, String text) {
        // Collects matches from the screen first, then from the latest dialog, but only while that
        // dialog is showing.
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        // A match only counts when its view is shown, so text in hidden views gives false, and so
        // does no match at all.
        return found.stream().anyMatch(View::isShown);
    }

    /** Runs the main looper until done holds (at most 20 s); whether it holds. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 60 seconds of wall-clock time; each round advances the main looper's
        // clock by 100 ms and then sleeps 20 ms, giving other threads real time to run.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a result that arrives in the last
        // round still counts; on timeout callers get false, not an exception.
        return done.getAsBoolean();
    }
}
