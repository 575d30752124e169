package atws.activity.lorvavia.challenge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import AlvoVik.KeyCallbackError;
import atws.StartTour;
import atws.activity.lorvavia.changepin.ChangePinTest;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.app.R;
import backend.StandInServer;
import lorvavia.platform.LorvaViaAuthRegistry;

/**
 * Answering a login's challenge on the code screen (the menu's generate-code item): the challenge
 * that a login of the user shows is typed, the PIN opens the device key, and the response shown is
 * the one the stand-in's login accepts; a wrong PIN gives no response.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeTest {

    @Test
    public void responseMadeWithThePinLetsTheLoginGoOn() throws Exception {
        // Started before the try, so the finally block only stops a server that exists.
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            // The key must exist before the screen opens; otherwise generate has nothing for the
            // PIN to open.
            ChangePinTest.activate(server, user, "2468");
            String challenge = server.issueLoginChallenge(user);
            main.startActivity(LorvaViaAuthRegistry.newAuthIntent(main));
            // Robolectric only records the started intent. waitForNextStart returns it, and
            // setup() runs the activity through create, start and resume.
            Activity a = Robolectric.buildActivity(LorvaViaChallengeActivity.class, StartTour.waitForNextStart(main)).setup().get();
            String response = generate(a, challenge, "2468");
            StartTour.record(a, 92);
            assertTrue(response, server.acceptsLoginResponse(user, challenge, response.replace(" ", "")));
            String refused = generate(a, server.issueLoginChallenge(user), "1111");
            // generate returns "refused" when no passcode shows, so a wrong PIN passes as long as
            // the result is non-empty and differs from the accepted response.
            assertFalse(refused, refused.isEmpty() || response.equals(refused));
            assertTrue(EnableUserTest.shows(a, KeyCallbackError.INVALID_PIN.getDescription()));
        } finally {
            server.stop();
        }
    }

    /** Types the challenge, generates, types the PIN; the response shown, or what shows instead. */
    private static String generate(Activity a, String challenge, String pin) throws InterruptedException {
        EnableUserTest.idleUntil(() -> a.findViewById(R.id.challengeInputLayout) != null);
        ((TextInputLayout) a.findViewById(R.id.challengeInputLayout)).getEditText().setText(challenge);
        a.findViewById(R.id.generatePasscodeLoginButton).performClick();
        assertTrue(EnableUserTest.idleUntil(() -> a.findViewById(R.id.pinHolder) != null));
        ((TextInputLayout) a.findViewById(R.id.pinHolder)).getEditText().setText(pin);
        a.findViewById(R.id.disable_btn).performClick();
        // Waits for either outcome, a visible passcode or the invalid-PIN message, so neither case
        // stalls the wait.
        EnableUserTest.idleUntil(() -> a.findViewById(R.id.passcodeTextView) != null && a.findViewById(R.id.passcodeTextView).isShown()
                || EnableUserTest.shows(a, KeyCallbackError.INVALID_PIN.getDescription()));
        TextView shown = a.findViewById(R.id.passcodeTextView);
        return shown != null && shown.isShown() ? shown.getText().toString() : "refused";
    }
}
