package atws.activity.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.strings.LocalizedStrings;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import backend.StandInServer;

/**
 * The second factor's code at login, typed on the code screen: the code by SMS picked in the factor
 * choice; a wrong one is refused with its text, a new one asked by voice call logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodeLoginTest {

    @Test
    public void codeBySmsThenByVoiceCall() throws Exception {
        SecondFactorLoginTest.withSecondFactor((server, user) -> {
            List<Activity> screens = SecondFactorLoginTest.toLoginWithDeviceKey(server, user);
            Activity login = screens.get(screens.size() - 1);
            AlertDialog factors = SecondFactorLoginTest.logIn(login, user);
            factors.getListView().performItemClick(factors.getListView().getChildAt(1), 1, 1); // Code by SMS
            Activity code = open(StartTour.waitForNextStart(login));
            String[] sms = server.smsGateway.lastTo(user);
            assertArrayEquals(new String[] {"SMS", StandInServer.phoneOf(user)}, new String[] {sms[0], sms[1]});
            refused(code, server, user, sms[2], 94);
            code.findViewById(R.id.deliveryMethodButton).performClick(); // Request new code
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            StartTour.waitFor(choice::isShowing);
            StartTour.record(choice, "code-delivery-choice", 95);
            ListView channels = choice.getListView();
            assertEquals(3, channels.getCount());
            channels.performItemClick(channels.getChildAt(1), 1, 1); // Voice call
            StartTour.waitFor(() -> "voice".equals(server.smsGateway.lastTo(user)[0]));
            String[] call = server.smsGateway.lastTo(user);
            assertEquals("voice", call[0]);
            logIn(code, call[2], screens, 96);
            assertEquals("full", server.logins.accessOf(user));
        });
    }

    /** Opens the code screen that the intent names. */
    static Activity open(Intent intent) {
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    /** Types the code and presses Done, as the keyboard does. */
    private static void type(Activity code, String value) {
        EditText input = code.findViewById(R.id.codeInput);
        input.setText(value);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** A wrong code typed (not the right one): the app's text for it, no session; the code screen says so. */
    static void refused(Activity code, StandInServer server, String user, String right, int picture) throws Exception {
        ShadowToast.reset();
        type(code, right.equals("000000") ? "000001" : "000000");
        String text = LocalizedStrings.getString(LocalizedStrings.incorrectMobileAuthAppCode);
        StartTour.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertNull(server.logins.accessOf(user));
        StartTour.record(code, "code-refused", picture);
        assertEquals(code.getString(R.string.errorHint), ((EditText) code.findViewById(R.id.codeInput)).getHint().toString());
    }

    /** The right code typed: the main screen opens. */
    static void logIn(Activity code, String right, List<Activity> screens, int picture) throws Exception {
        ((EditText) code.findViewById(R.id.codeInput)).setText(right);
        StartTour.record(code, "code-typed", picture);
        type(code, right);
        int before = screens.size();
        StartTour.follow(StartTour.waitForNextStart(code), screens, StartTour.OPEN_MS);
        assertNotEquals(before, screens.size());
        assertTrue(screens.get(screens.size() - 1) instanceof RootContainerActivity);
        StartTour.record(screens.get(screens.size() - 1), "code-main", picture + 1);
    }
}
