package atws.impact.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.buildinfo.AppBuildConfig;
import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import backend.StandInServer;
import control.AppType;
import control.Control;

/**
 * The partner-bank flavour starts on its partner login screen; without the partner's app its log in
 * opens the help, whose demo button logs in with the app's demo user, which the stand-in takes as
 * one of its users: the main screen opens on the demo user's account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartnerDemoLoginTest {

    @Test
    public void partnerLoginHelpLogsInTheDemo() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.HSBC.name());
        System.setProperty("standin.users", "demo_tws:demo1234");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.tour();
            Activity login = screens.get(screens.size() - 1);
            assertEquals(HsbcLoginActivity.class, login.getClass());
            login.findViewById(R.id.loginButton).performClick();
            StartTour.follow(StartTour.waitForNextStart(login), screens);
            Activity help = screens.get(screens.size() - 1);
            assertEquals(ImpactLoginHelpActivity.class, help.getClass());
            help.findViewById(R.id.tertiaryActionButton).performClick();
            StartTour.follow(StartTour.waitForNextStart(help), screens);
            assertTrue("the main screen: " + screens, screens.stream().anyMatch(a -> a instanceof RootContainerActivity));
            assertEquals(List.of("demo_tws"), server.logins.loggedIn());
            assertEquals(StandInServer.accountOf("demo_tws"), Control.instance().account().getAccountId());
        } finally {
            System.clearProperty("standin.users");
            server.stop();
        }
    }
}
