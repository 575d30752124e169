package atws.activity.debug.lorvavia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import AlvoVik.KeyCallbackError;
import atws.StartTour;
import atws.activity.lorvavia.enableuser.EnableUserTest;
import atws.lorvavia.LorvaViaCallbackErrorInfo;
import backend.StandInServer;

/**
 * The authenticator's errors screen, opened after login with the intent the debug screen's alert
 * sends: it lists each error the authenticator reports, with its code and the message the user sees.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LorvaViaErrorsTest {

    @Test
    public void listsTheAuthenticatorsErrors() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            Activity a = Robolectric.buildActivity(LorvaViaErrorsActivity.class, new Intent(main, LorvaViaErrorsActivity.class)).setup().get();
            KeyCallbackError first = KeyCallbackError.values()[0];
            String message = new LorvaViaCallbackErrorInfo(first).getMessage();
            assertTrue(EnableUserTest.idleUntil(() -> EnableUserTest.shows(a, first.name() + " (" + new LorvaViaCallbackErrorInfo(first).getCode() + ")")
                    && EnableUserTest.shows(a, message)));
            StartTour.record(a, 60);
        } finally {
            server.stop();
        }
    }
}
