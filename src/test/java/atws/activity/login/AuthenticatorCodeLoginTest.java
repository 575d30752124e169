package atws.activity.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.app.R;
import backend.StandInServer;

/**
 * The code asked at the protocol start (a user asked for a second factor, without a device key):
 * the landing's two-factor choice opens the code screen; a wrong code is refused with its text, the
 * code the stand-in expects for the login (the user's authenticator app shows it) logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthenticatorCodeLoginTest {

    @Test
    public void authenticatorAppCodeFromTheLanding() throws Exception {
        SecondFactorLoginTest.withSecondFactor((server, user) -> {
            List<Activity> screens = ReadOnlyLoginTest.toLanding(user);
            Activity landing = screens.get(screens.size() - 1);
            landing.findViewById(R.id.twoFactorPanel).performClick();
            Activity code = CodeLoginTest.open(StartTour.waitForNextStart(landing));
            String expected = server.logins.codeOf(user);
            CodeLoginTest.refused(code, server, user, expected, 84);
            CodeLoginTest.logIn(code, expected, screens, 85);
            assertEquals("full", server.logins.accessOf(user));
        });
    }
}
