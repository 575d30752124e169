/*
 * Changes the authenticator's PIN through its form and checks the key afterwards. After a password
 * login, activate creates a device key under PIN 2468. The code screen's change-PIN button starts
 * the change form, which is built from the intent it started. The form gets user, password,
 * current PIN and the new PIN twice. After submitting, the test waits for the success text, then
 * asks the same key client whether each PIN opens the key. The activate and none helpers are also
 * used by the other authenticator tests.
 */
package atws.activity.lorvavia.changepin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;
import AlvoVik.PhoneType;
import activation.ActivationCallback;
import activation.ActivationStartCallback;
import activation.CellPhoneCallback;
import app.action.BaseModel;
import atws.StartTour;
import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.app.R;
import backend.StandInServer;
import lorvavia.platform.LorvaViaAuthRegistry;

/**
 * Changing the authenticator's PIN: from the code screen (the menu's generate-code item) its change
 * PIN button opens the form; user, password, current PIN and the new one twice; the key service
 * checks the password and the device key's signature, and the key opens with the new PIN only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangePinTest {

    @Test
    public void newPinOpensTheKeyAndTheOldOneNoLonger() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            // The client is kept so the PINs can be checked directly after the change, without
            // going through the screens.
            LorvaViaClient key = activate(server, user, "2468");
            main.startActivity(LorvaViaAuthRegistry.newAuthIntent(main));
            Activity codes = Robolectric.buildActivity(LorvaViaChallengeActivity.class, StartTour.waitForNextStart(main)).setup().get();
            EnableUserTest.idleUntil(() -> codes.findViewById(R.id.changePinButton) != null);
            codes.findViewById(R.id.changePinButton).performClick();
            // The form is started by the code screen, not the main screen, so the wait is on
            // codes.
            Activity a = Robolectric.buildActivity(LorvaViaChangePinActivity.class, StartTour.waitForNextStart(codes)).setup().get();
            EnableUserTest.idleUntil(() -> a.findViewById(R.id.submit_btn) != null);
            type(a, R.id.username_holder, user);
            type(a, R.id.password_holder, StandInServer.defaultPassword());
            type(a, R.id.current_pin_holder, "2468");
            type(a, R.id.new_pin_holder, "1357");
            type(a, R.id.repeat_pin_holder, "1357");
            a.findViewById(R.id.submit_btn).performClick();
            // The result is captured before the screenshot, so the screen is recorded whether or
            // not the change succeeded.
            boolean ok = EnableUserTest.idleUntil(() -> EnableUserTest.shows(a, a.getString(R.string.LORVAVIA_CHANGE_PIN_SUCCEEDED)));
            StartTour.record(a, 90);
            assertTrue(ok);
            // checkPin gives null when the PIN opens the key and an error such as INVALID_PIN when
            // it does not.
            assertNull(key.checkPin("1357"));
            assertEquals(KeyCallbackError.INVALID_PIN, key.checkPin("2468"));
        } finally {
            server.stop();
        }
    }

    static void type(Activity a, int holder, String text) {
        ((TextInputLayout) a.findViewById(holder)).getEditText().setText(text);
    }

    /** Activates the user on this device under the PIN through the app's key client, with the code sent to the user's phone. */
    public static LorvaViaClient activate(StandInServer server, String user, String pin) {
        LorvaViaClient key = new LorvaViaClient(BaseModel.resolveEnvironment(), BaseModel.getContext().getAccessor());
        key.enableUser(false, user, StandInServer.defaultPassword(), none(ActivationStartCallback.class));
        String number = StandInServer.phoneOf(user);
        key.sendPhoneData(false, "", PhoneType.MOBILE, number, none(CellPhoneCallback.class));
        key.startActivation(false, server.smsSentTo(number), pin, none(ActivationCallback.class));
        assertTrue(key.hasUser(user));
        return key;
    }

    private static <T> T none(Class<T> type) {
        // Each method of the proxy returns null. That works for void callbacks, but a callback
        // method returning a primitive would throw NullPointerException when called.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> null));
    }
}
