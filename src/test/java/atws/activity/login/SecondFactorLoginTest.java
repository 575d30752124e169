package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import atws.StartTour;
import atws.activity.image.WelcomeActivity;
import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import atws.activity.lorvavia.changepin.ChangePinTest;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import backend.StandInServer;

/**
 * Choosing and approving a second factor: for a user whom the stand-in asks for a second factor and
 * who holds a device key, the password login lists the factors the stand-in offers; the built-in
 * authenticator, picked, answers the stand-in's challenge with the PIN and the main screen opens. An
 * answer the key service can't verify (the device's key was removed there) is refused with its error.
 * Change device on the authenticator's challenge and on the code screen (Code by SMS picked) lists
 * the factors again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondFactorLoginTest {

    @Test
    public void authenticatorAnswersTheChosenFactorsChallenge() throws Exception {
        withSecondFactor((server, user) -> {
            List<Activity> screens = toLoginWithDeviceKey(server, user);
            Activity login = screens.get(screens.size() - 1);
            AlertDialog factors = logIn(login, user);
            StartTour.record(factors, "factors", 90);
            ListView list = factors.getListView();
            assertEquals(2, list.getCount());
            assertEquals("Authenticator on this phone", list.getItemAtPosition(0));
            assertEquals("Code by SMS", list.getItemAtPosition(1));
            Activity first = challenge(login, factors);
            first.onBackPressed(); // the PIN closes: the challenge screen's own buttons
            assertTrue(EnableUserTest.idleUntil(() -> first.findViewById(R.id.changeDeviceButton) != null));
            StartTour.record(first, "change-device", 91);
            assertTrue(first.findViewById(R.id.changeDeviceButton).isShown());
            ShadowDialog.reset();
            first.findViewById(R.id.changeDeviceButton).performClick(); // Change device
            factors = factorsShown();
            assertEquals(2, factors.getListView().getCount());
            server.keyDevicesOf(user).clear(); // the device's key is removed at the key service
            answer(first, factors, 91);
            String refused = "The response of the second factor is not valid.";
            StartTour.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            assertNull(server.logins.accessOf(user));

            ChangePinTest.activate(server, user, "2468");
            factors = logIn(login, user);
            factors.getListView().performItemClick(factors.getListView().getChildAt(1), 1, 1); // Code by SMS
            Activity code = CodeLoginTest.open(StartTour.waitForNextStart(login));
            ShadowDialog.reset();
            code.findViewById(R.id.requestButton).performClick(); // Change device
            AlertDialog again = factorsShown();
            StartTour.record(again, "factors-again", 93);
            assertEquals("Authenticator on this phone", again.getListView().getItemAtPosition(0));
            Activity challenge = answer(code, again, 92);
            StartTour.follow(StartTour.waitForNextStart(challenge), screens, StartTour.OPEN_MS);
            assertEquals(RootContainerActivity.class, screens.get(screens.size() - 1).getClass());
            assertEquals("full", server.logins.accessOf(user));
        });
    }

    /** A test's steps with the stand-in (the app pointed at it), which asks its user for a second factor. */
    interface Steps {
        void run(StandInServer server, String user) throws Exception;
    }

    /** Runs the steps with a stand-in that asks the default user for a second factor. */
    static void withSecondFactor(Steps steps) throws Exception {
        String user = StandInServer.defaultUser();
        System.setProperty("standin.secondFactor", user);
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            steps.run(server, user);
        } finally {
            server.stop();
            System.clearProperty("standin.secondFactor");
        }
    }

    /**
     * From the start to the login screen (the welcome screen's trade button opens it), the user
     * holding a device key (PIN 2468) at the key service; the screens reached, the login screen last.
     */
    static List<Activity> toLoginWithDeviceKey(StandInServer server, String user) throws Exception {
        StartTour.useKeyService(server);
        List<Activity> screens = StartTour.tour();
        if (screens.get(screens.size() - 1) instanceof WelcomeActivity) {
            screens.get(screens.size() - 1).findViewById(R.id.tradeButton).performClick();
            StartTour.follow(StartTour.waitForNextStart(screens.get(screens.size() - 1)), screens);
        }
        ChangePinTest.activate(server, user, "2468");
        return screens;
    }

    /** Types the user's password and logs in; the choice of second factor that shows. */
    static AlertDialog logIn(Activity login, String user) throws InterruptedException {
        ShadowDialog.reset();
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(StandInServer.defaultPassword());
        login.findViewById(R.id.loginButton).performClick();
        return factorsShown();
    }

    /** The choice of second factor, once it shows. */
    private static AlertDialog factorsShown() throws InterruptedException {
        StartTour.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the authenticator; the challenge screen that opens, its PIN field shown. */
    private static Activity challenge(Activity login, AlertDialog factors) throws Exception {
        factors.getListView().performItemClick(factors.getListView().getChildAt(0), 0, 0);
        Intent open = StartTour.waitForNextStart(login);
        assertEquals(LorvaViaChallengeActivity.class.getName(), open.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(LorvaViaChallengeActivity.class, open).setup().get();
        assertTrue(EnableUserTest.idleUntil(() -> a.findViewById(R.id.pinHolder) != null));
        return a;
    }

    /** Picks the authenticator; on the challenge screen that opens, its PIN answers the challenge. */
    private static Activity answer(Activity login, AlertDialog factors, int picture) throws Exception {
        Activity a = challenge(login, factors);
        ((TextInputLayout) a.findViewById(R.id.pinHolder)).getEditText().setText("2468");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the hint moves above the PIN typed
        StartTour.record(a, "challenge", picture);
        a.findViewById(R.id.disable_btn).performClick();
        assertTrue(EnableUserTest.idleUntil(a::isFinishing));
        return a;
    }
}
