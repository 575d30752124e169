package atws.activity.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import backend.StandInServer;
import control.Control;

/**
 * A user name and password typed into the login screen log in against the back-end stand-in; the
 * app opens its main screen with the stand-in's account selected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandInLoginTest {

    @Test
    public void loginReachesMainScreenWithTheAccount() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            assertEquals(RootContainerActivity.class, screens.get(screens.size() - 1).getClass());
            assertEquals(StandInServer.accountOf(StandInServer.defaultUser()), Control.instance().account().getAccountId());
        } finally {
            server.stop();
        }
    }
}
