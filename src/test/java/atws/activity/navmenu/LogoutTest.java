package atws.activity.navmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.buildinfo.AppBuildConfig;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import backend.StandInServer;
import control.AppType;

/**
 * From the main screen's menu drawer, its logout button and the confirmation: the stand-in sees the
 * session's logout and the login screen shows again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutTest {

    @Test
    public void menuLogoutEndsTheSessionAndShowsTheLogin() throws Exception {
        // The flavor is set before the server starts and before login, so the whole session runs
        // under it.
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name()); // its main screen has the menu drawer
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = null;
            // The last main screen in the tour is kept; if there is none, main stays null and the
            // next line throws.
            for (Activity a : screens) {
                main = a instanceof RootContainerActivity ? (RootContainerActivity) a : main;
            }
            BaseNavMenu menu = main.delegate.getDrawerMenu();
            menu.getDrawerLayout().openDrawer(GravityCompat.START, false);
            // Half a simulated second lets the drawer open and its rows bind before the button is
            // looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartTour.record(main, "RootContainerActivity-menu", screens.size() + 1);
            // The button is searched inside the drawer's recycler view, so it must sit in a bound
            // row.
            View logout = menu.recyclerView.findViewById(R.id.logoutButton);
            assertNotNull("the menu's logout button", logout);
            logout.performClick();
            // the menu asks its activity for the logout confirmation (showDialog 3)
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue("the logout confirmation", confirm.isShowing());
            // Pending main-looper tasks run first, so the dialog is fully shown before its button
            // is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The started screen is followed into the same list, and that list's last entry is
            // then read as the login screen.
            StartTour.follow(StartTour.waitForNextStart(main), screens);
            Activity login = screens.get(screens.size() - 1);
            assertTrue("the login screen: " + login, login.findViewById(R.id.loginButton) != null);
            for (int i = 0; i < 600 && server.logins.loggedOut().isEmpty(); i++) {
                Thread.sleep(100);
            }
            // Exactly one logout, for the default user, must be recorded.
            assertEquals(List.of(StandInServer.defaultUser()), server.logins.loggedOut());
        } finally {
            server.stop();
        }
    }
}
