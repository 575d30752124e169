package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.attrs.LoginSubscription;
import atws.StartTour;
import atws.activity.image.StartupActivity;
import atws.activity.image.WelcomeActivity;
import atws.app.R;
import atws.app.TwsApp;

/**
 * From the launcher the app reaches its login screen: the launcher opens the splash screen, which
 * waits for the platform and, on a first start, opens the welcome screen, whose trade button opens
 * the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {

    @Test
    public void launcherReachesLoginScreen() throws Exception {
        List<Activity> screens = StartTour.tour();
        assertNull("startup error", TwsApp.getInstance().getStartupError());
        assertEquals(LauncherActivity.class, screens.get(0).getClass());
        assertEquals(StartupActivity.class, screens.get(1).getClass());

        Activity last = screens.get(screens.size() - 1);
        if (last instanceof WelcomeActivity) {
            View trade = last.findViewById(R.id.tradeButton);
            assertTrue("welcome screen has its trade button", trade != null && trade.performClick());
            Intent login = StartTour.waitForNextStart(last);
            StartTour.follow(login, screens);
            last = screens.get(screens.size() - 1);
        }
        assertEquals(LoginSubscription.getLoginActivityClass(), last.getClass());
    }
}
