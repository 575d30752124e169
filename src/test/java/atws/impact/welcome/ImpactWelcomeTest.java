/*
 * Drives the IMPACT flavour's welcome screen along the start path. After the start tour, the test
 * builds the welcome screen from the intent that startSignUp fires, then checks that its sign-up
 * button starts SignUpActivity. Both screens are built from the intents the app fired and idled so
 * their posted work runs, then recorded as screens 10 and 11.
 */
package atws.impact.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.buildinfo.AppBuildConfig;
import atws.StartTour;
import atws.app.R;
import atws.impact.welcome.signup.SignUpActivity;
import control.AppType;

/**
 * The second flavour's welcome screen, opened as the start opens it (startSignUp), shows its
 * carousel and buttons; its sign-up button opens the sign-up screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactWelcomeTest {

    @Test
    public void welcomeOpensAndItsSignUpOpensTheSignUpScreen() throws Exception {
        // The flavour is set before the tour, so the start and the screens below read it.
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        List<Activity> screens = StartTour.tour();
        Activity last = screens.get(screens.size() - 1);
        ImpactWelcomeActivity.startSignUp(last, false);
        // Under Robolectric, startSignUp only records the intent it starts, so the test takes that
        // intent from the shadow and builds the screen from it by hand.
        Intent open = shadowOf(last).getNextStartedActivity();
        Activity welcome = Robolectric.buildActivity(ImpactWelcomeActivity.class, open).setup().visible().get();
        // Half a second of main-looper time lets the screen's posted work run before it is
        // recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        StartTour.record(welcome, 10);
        welcome.findViewById(R.id.sign_up).performClick();
        // The click starts the next screen asynchronously, so the test waits for the intent
        // instead of reading it right away.
        Intent signUp = StartTour.waitForNextStart(welcome);
        assertNotNull("sign-up started", signUp);
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SignUpActivity.class, signUp).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        StartTour.record(screen, 11);
    }
}
