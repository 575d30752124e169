package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.lorvavia.landing.LorvaViaLandingActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import backend.StandInServer;
import control.Control;

/**
 * Read-only log-in and full access from it: for a user whom the stand-in asks for a second factor,
 * the password login opens the second-factor landing; its read-only choice lets the session go on
 * read-only at the stand-in without the second factor. Buy on the trade toolbox needs full access:
 * it opens the login for full access, where the password is typed, and the session goes on with
 * full access at the stand-in, then the buy's contract search opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadOnlyLoginTest {

    @Test
    public void readOnlyChoiceThenFullAccessWithThePassword() throws Exception {
        SecondFactorLoginTest.withSecondFactor((server, user) -> {
            List<Activity> screens = toLanding(user);
            Activity landing = screens.get(screens.size() - 1);
            assertTrue("the landing offers read-only access", landing.findViewById(R.id.readOnlyPanel).isShown());
            landing.findViewById(R.id.readOnlyPanel).performClick();
            StartTour.follow(StartTour.waitForNextStart(landing), screens);
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            assertTrue("a read-only session", Control.getInstance().isReadOnly());
            assertEquals("read-only", server.logins.accessOf(user));

            // Buy on the trade toolbox needs full access: the login for it asks for the password
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("TRADE"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            ((GridLayout) main.findViewById(R.id.toolbox_grid_layout)).getChildAt(0).performClick();
            int before = screens.size();
            StartTour.follow(StartTour.waitForNextStart(main), screens);
            Activity login = screens.get(before);
            assertEquals(FullAccessLoginActivity.class, login.getClass());
            screens = StartTour.logIn(screens.subList(0, before + 1), user, StandInServer.defaultPassword(), StartTour.OPEN_MS);
            assertFalse("full access", Control.getInstance().isReadOnly());
            assertEquals("full", server.logins.accessOf(user));
            Intent search = null;
            for (Activity a : screens.subList(before + 1, screens.size())) {
                search = a instanceof QueryContractActivity ? a.getIntent() : search;
            }
            assertEquals("the buy's contract search", 'B', search.getCharExtra("atws.act.contractdetails.orderSide", ' '));
        });
    }

    /** The user's password login, which opens the second-factor landing; the screens reached, the landing last. */
    static List<Activity> toLanding(String user) throws Exception {
        List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword(), StartTour.OPEN_MS);
        assertEquals(LorvaViaLandingActivity.class, screens.get(screens.size() - 1).getClass());
        return screens;
    }
}
