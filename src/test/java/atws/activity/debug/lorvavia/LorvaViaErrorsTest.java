/*
 * Opens the authenticator alert tab of the debug screen on a debuggable build with the debug nav
 * flag set, presses its positive button, and checks that the errors screen it starts shows the
 * first KeyCallbackError. That error must appear with its name and code and with the message
 * LorvaViaCallbackErrorInfo gives for it.
 */
package atws.activity.debug.lorvavia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import androidx.viewpager2.widget.ViewPager2;
import java.time.Duration;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import AlvoVik.KeyCallbackError;
import atws.StartTour;
import atws.activity.debug.DebugActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import atws.shared.persistent.ConfigStorage;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.lorvavia.LorvaViaCallbackErrorInfo;
import backend.StandInServer;

/**
 * The authenticator's errors screen, opened from the debug menu (a debuggable build with the menu
 * switched on): the debug screen's authenticator alert tab, its OK; it lists each error the
 * authenticator reports, with its code and the message the user sees.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LorvaViaErrorsTest {

    @Test
    public void listsTheAuthenticatorsErrors() throws Exception {
        // The debuggable flag is set on the application info before login, together with
        // DEBUG_NAV_ENABLED below, so that the DEBUG menu item is available.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            ConfigStorage.instance.putBoolean("DEBUG_NAV_ENABLED", true);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            RootContainerActivity main = (RootContainerActivity) screens.get(screens.size() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600); // the app drops a second start of a screen within half a second
            main.getCurrentNavMenu().handleNavTarget(DefaultNavMenu.INSTANCE.getMenuItems(main, false).get("DEBUG"));
            DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, StartTour.waitForNextStart(main)).setup().visible().get();
            // The first LorvaViaAlertFragment among the debug screen's fragments is taken; get
            // fails the test if there is none.
            LorvaViaAlertFragment alert = (LorvaViaAlertFragment) debug.fragments.stream().filter(f -> f instanceof LorvaViaAlertFragment).findFirst().get();
            ((ViewPager2) debug.findViewById(R.id.viewPager)).setCurrentItem(debug.fragments.indexOf(alert), false); // its tab picked
            // The button must be shown, not just present, before it is clicked, and idleUntil's
            // boolean result is asserted.
            assertTrue(EnableUserTest.idleUntil(() -> alert.getView() != null && alert.getView().findViewById(alert.getPositiveButtonId()).isShown()));
            alert.getView().findViewById(alert.getPositiveButtonId()).performClick();
            // The errors screen is built from the intent the debug screen started when OK was
            // pressed.
            Activity a = Robolectric.buildActivity(LorvaViaErrorsActivity.class, StartTour.waitForNextStart(debug)).setup().get();
            KeyCallbackError first = KeyCallbackError.values()[0];
            String message = new LorvaViaCallbackErrorInfo(first).getMessage();
            // The entry is expected as the constant's name followed by its code in parentheses,
            // plus the message as a separate shown text.
            assertTrue(EnableUserTest.idleUntil(() -> EnableUserTest.shows(a, first.name() + " (" + new LorvaViaCallbackErrorInfo(first).getCode() + ")")
                    && EnableUserTest.shows(a, message)));
            StartTour.record(a, 60);
        } finally {
            server.stop();
        }
    }
}
